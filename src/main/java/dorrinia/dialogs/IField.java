package dorrinia.dialogs;

/**
 * A field of a dialog, handed to FieldGroupController.updateModel.
 */
public interface IField {
}
