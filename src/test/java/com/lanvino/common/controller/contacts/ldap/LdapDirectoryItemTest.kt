/*
 * Checks that an LdapDirectoryItem built from nickname, first and last name reads its other text
 * fields as empty strings. It also checks that all values, including a city set later, survive
 * Java serialization.
 */
package com.lanvino.common.controller.contacts.ldap

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test

class LdapDirectoryItemTest {
    @Test
    fun nameConstructorLeavesOtherFieldsEmptyAndSurvivesSerialization() {
        val item = LdapDirectoryItem("jd", "John", "Doe")
        item.city = "Lyon"
        // Serializes in memory; readObject then builds an independent copy.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(item) }.toByteArray()
        val copy = ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as LdapDirectoryItem

        assertEquals(listOf("jd", "John", "Doe", "Lyon", ""), listOf(copy.nickName, copy.firstName, copy.lastName, copy.city, copy.mobile))
        assertEquals("", copy.emailAddress)
    }
}
