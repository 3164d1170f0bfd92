package com.lanvino.common.controller.settings.core.types

/** Names the stored type of a setting field. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class SettingTypeId(val value: String)
