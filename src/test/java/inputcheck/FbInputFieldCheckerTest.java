/*
 * Checks InputFieldChecker.isSensitiveField against EditTexts built on Robolectric's application
 * context, and against a plain View. The tests expect a field to count as sensitive either by its
 * input type (the password, person-name, postal-address or e-mail variation of the text class, or
 * the phone class) or by its text (a space-grouped card number that passes Luhn, or an e-mail
 * address), and not otherwise.
 */
package inputcheck;

import static android.text.InputType.TYPE_CLASS_PHONE;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
import static android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
import static android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
import static android.text.InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
import static inputcheck.InputFieldChecker.isSensitiveField;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FbInputFieldCheckerTest {

    /**
     * Each call makes a new EditText on the shared application context, setting the input type
     * before the text.
     */
    private static EditText field(int inputType, String text) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setInputType(inputType);
        field.setText(text);
        return field;
    }

    @Test
    public void sensitiveFieldsAreToldFromOthers() {
        assertTrue(isSensitiveField(field(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, "")));
        assertTrue(isSensitiveField(field(TYPE_CLASS_PHONE, "")));
        // Sixteen digits in groups of four that pass the Luhn check, so the plain text class alone
        // is expected to be flagged by its contents.
        assertTrue(isSensitiveField(field(TYPE_CLASS_TEXT, "4111 1111 1111 1111")));
        assertTrue(isSensitiveField(field(TYPE_CLASS_TEXT, "ann@example.com")));
        assertFalse(isSensitiveField(field(TYPE_CLASS_TEXT, "")));
        assertFalse(isSensitiveField(field(TYPE_CLASS_TEXT, "Meeting at noon")));
        // A failed Luhn checksum, a dash among the digits, too few digits.
        assertFalse(isSensitiveField(field(TYPE_CLASS_TEXT, "4111 1111 1111 1112")));
        assertFalse(isSensitiveField(field(TYPE_CLASS_TEXT, "4111-1111-1111-1111")));
        assertFalse(isSensitiveField(field(TYPE_CLASS_TEXT, "4111 1111 111")));
        assertFalse(isSensitiveField(new View(RuntimeEnvironment.getApplication())));
    }

    /** A text field's input type is the text class plus its variation, as a layout's inputType sets it. */
    @Test
    public void textFieldsAreToldByTheirVariation() {
        EditText shownPassword = field(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, "");
        // HideReturnsTransformationMethod shows the characters, yet the field must still count as
        // sensitive, because the password variation in the input type decides and not whether the
        // text is masked.
        shownPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        assertTrue(isSensitiveField(shownPassword));
        assertTrue(isSensitiveField(field(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PERSON_NAME, "Ann Lee")));
        assertTrue(isSensitiveField(field(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_POSTAL_ADDRESS, "1 Main Street")));
        assertTrue(isSensitiveField(field(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "")));
    }
}
