/*
 * Decides whether a view holds sensitive input: a password, card number, person name, postal
 * address, phone number or e-mail address. isSensitiveField accepts only a TextView and tries six
 * instance checks in turn, stopping at the first that returns true. Most checks read only the
 * input type bits, through isTextVariation, while the card and e-mail checks also read the field's
 * current text. Every public method first asks CrashShieldHandler whether the class or instance is
 * flagged as crashing and returns false if so. Any Throwable is handed to CrashShieldHandler and
 * also becomes false, so no check throws to its caller.
 */
package inputcheck;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.facebook.appevents.codeless.internal.ViewHierarchy;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;

import kotlin.text.CharsKt;
import kotlin.text.Regex;

/** @noinspection ALL*/
public final class InputFieldChecker {
    /**
     * Shared instance that the static isSensitiveField calls the checks on, so the crash flag
     * those checks test is keyed on this object.
     */
    public static final InputFieldChecker INSTANCE = new InputFieldChecker();

    /**
     * Returns false for null or for any view that is not a TextView, because instanceof is false
     * in both cases.
     */
    public static final boolean isSensitiveField(View view) {
        if (CrashShieldHandler.isObjectCrashing(InputFieldChecker.class)) {
            return false;
        }

        try {
            boolean isSensitive = false;
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                // The checks short-circuit, so the text-reading checks for a card number and an
                // e-mail address are skipped once an earlier check matches.
                if (INSTANCE.isPasswordInput(textView) ||
                    INSTANCE.isCreditCardNumber(textView) ||
                    INSTANCE.isPersonNameInput(textView) ||
                    INSTANCE.isPostalAddressInput(textView) ||
                    INSTANCE.isPhoneInput(textView) ||
                    INSTANCE.isEmailInput(textView)) {
                    isSensitive = true;
                }
            }
            return isSensitive;
        } catch (Throwable e) {
            CrashShieldHandler.handleThrowable(e, InputFieldChecker.class);
            return false;
        }
    }

    /** A text field of this variation, whatever its flags (a layout's inputType gives class and variation). */
    private static boolean isTextVariation(TextView textView, int variation) {
        // Flags outside the two masks are dropped before the comparison. For example,
        // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD | TYPE_TEXT_FLAG_NO_SUGGESTIONS still
        // equals TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD. A number-class field never
        // matches, because its class bits differ.
        return (textView.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION))
                == (InputType.TYPE_CLASS_TEXT | variation);
    }

    public final boolean isPasswordInput(TextView textView) {
        if (CrashShieldHandler.isObjectCrashing(this))return false;

        try {
            // A text field with the password variation is enough, whatever its flags. Failing
            // that, a password transformation on the field also counts.
            if (isTextVariation(textView, InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                return true;
            }
            // This also catches fields whose input type is not a text password but whose shown
            // text is masked by a PasswordTransformationMethod.
            return textView.getTransformationMethod() instanceof PasswordTransformationMethod;
        } catch (Throwable e) {
            CrashShieldHandler.handleThrowable(e, this);
            return false;
        }
    }

    public final boolean isPersonNameInput(TextView textView) {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return false;
        }
        try {
            return isTextVariation(textView, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        } catch (Throwable e) {
            CrashShieldHandler.handleThrowable(e, this);
            return false;
        }
    }

    public final boolean isPostalAddressInput(TextView textView) {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return false;
        }
        try {
            return isTextVariation(textView, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        } catch (Throwable e) {
            CrashShieldHandler.handleThrowable(e, this);
            return false;
        }
    }

    public final boolean isPhoneInput(TextView textView) {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return false;
        }
        try {
            // Exact equality, unlike the masked checks: any variation or flag bit set beside the
            // phone class makes this false.
            return textView.getInputType() == InputType.TYPE_CLASS_PHONE;
        } catch (Throwable e) {
            CrashShieldHandler.handleThrowable(e, this);
            return false;
        }
    }

    public final boolean isEmailInput(TextView textView) {
        if (CrashShieldHandler.isObjectCrashing(this)) return false;
        try {
            // When the input type is not the e-mail variation, the field's current text is tested
            // instead and must match Patterns.EMAIL_ADDRESS in full. Empty text returns false.
            if (isTextVariation(textView, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) return true;
            CharSequence text = ViewHierarchy.getTextOfView(textView);
            if (text == null || text.length() == 0) return false;
            return Patterns.EMAIL_ADDRESS.matcher(text).matches();
        } catch (Throwable e) {
            CrashShieldHandler.handleThrowable(e, this);
            return false;
        }
    }

    public final boolean isCreditCardNumber(TextView textView) {
        if (CrashShieldHandler.isObjectCrashing(this)) return false;

        try {
            String text = ViewHierarchy.getTextOfView(textView);
            // All whitespace is removed before counting, so "4111 1111 1111 1111" becomes a
            // 16-digit string.
            text = new Regex("\\s").replace(text, "");
            int length = text.length();

            // Only lengths from 12 to 19 characters, counted after whitespace removal, go on to
            // the checksum.
            if (length < 12 || length > 19) return false;

            // Luhn checksum, walking the digits from right to left
            int sum = 0;
            boolean isSecondDigit = false;

            for (int i = length - 1; i >= 0; --i) {
                char digitChar = text.charAt(i);
                // Any other character, such as a dash, rejects the whole field at once.
                if (!Character.isDigit(digitChar)) return false;

                int digit = CharsKt.digitToInt(digitChar);

                if (isSecondDigit) {
                    digit *= 2;
                    // A doubled digit above 9 has its two digits summed. For example, 7 doubles to
                    // 14, and 14 % 10 + 1 gives 5.
                    if (digit > 9) digit = (digit % 10) + 1;
                }
                sum += digit;
                isSecondDigit = !isSecondDigit;
            }

            // Example, "4111111111111111": the eight undoubled ones give 8, the seven doubled ones
            // give 14, and the leading 4 doubles to 8. The total is 30, which divides by 10, so
            // the result is true.
            return sum % 10 == 0;
        } catch (Throwable e) {
            CrashShieldHandler.handleThrowable(e, this);
            return false;
        }
    }
}
