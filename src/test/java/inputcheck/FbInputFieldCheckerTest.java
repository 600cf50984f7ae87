package inputcheck;

import static android.text.InputType.TYPE_CLASS_PHONE;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
import static inputcheck.InputFieldChecker.isSensitiveField;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FbInputFieldCheckerTest {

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
}
