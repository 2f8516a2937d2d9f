/*
 * Declares a public class with no fields, methods or state.
 */
package com.torlelor.android.plus.shared.data.models;

public class MetadataFieldsHelper
{
}
