/*
 * Holds one directory contact as fifteen string fields, each starting as an empty string and
 * tagged with the "STR" setting type id. It can be created blank and filled field by field, or
 * through the secondary constructor that sets only the name fields.
 */
package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.controller.settings.core.types.SettingTypeId
import java.io.Serializable

class LdapDirectoryItem() : Serializable {
    @JvmField @field:SettingTypeId("STR") var nickName: String = ""
    @JvmField @field:SettingTypeId("STR") var businessPhoneNumber: String = ""
    @JvmField @field:SettingTypeId("STR") var officePhoneNumber: String = ""
    @JvmField @field:SettingTypeId("STR") var emailAddress: String = ""
    @JvmField @field:SettingTypeId("STR") var fax: String = ""
    @JvmField @field:SettingTypeId("STR") var firstName: String = ""
    @JvmField @field:SettingTypeId("STR") var homePhoneNumber: String = ""
    @JvmField @field:SettingTypeId("STR") var lastName: String = ""
    @JvmField @field:SettingTypeId("STR") var mobile: String = ""
    @JvmField @field:SettingTypeId("STR") var pager: String = ""
    @JvmField @field:SettingTypeId("STR") var softphone: String = ""
    @JvmField @field:SettingTypeId("STR") var department: String = ""
    @JvmField @field:SettingTypeId("STR") var jabber: String = ""
    @JvmField @field:SettingTypeId("STR") var jobTitle: String = ""
    @JvmField @field:SettingTypeId("STR") var city: String = ""

    /**
     * The other twelve fields keep their empty-string defaults.
     */
    constructor(nickName: String, firstName: String, lastName: String) : this() {
        this.nickName = nickName
        this.firstName = firstName
        this.lastName = lastName
    }
}
