/*
 * Defines one string constant whose value is identical to its name.
 */
package cz.jalmevel.icom

const val NEW_CENTRAL_PHONE_NUMBER = "NEW_CENTRAL_PHONE_NUMBER"
