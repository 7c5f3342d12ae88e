package dorrinia.dialogs;

/**
 * A group of fields, made by FieldGroupController.createFields.
 */
public class CompositeField {
}
