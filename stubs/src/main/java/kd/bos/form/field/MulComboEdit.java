/* Stand-in for the Kingdee Cosmic platform: a multi-select combo field's editor (values joined by commas). */
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
