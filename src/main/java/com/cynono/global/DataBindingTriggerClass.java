package com.cynono.global;

/** Trigger Data Binding generation. */
public class DataBindingTriggerClass {}
