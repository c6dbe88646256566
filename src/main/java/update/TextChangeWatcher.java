/*
 * Passes the whole text of an edit field to a one-argument listener after each change and ignores
 * the other two TextWatcher hooks.
 */
package update;

import android.text.Editable;
import android.text.TextWatcher;
import kotlin.jvm.functions.Function1;

public final class TextChangeWatcher implements TextWatcher {
    public final Function1 listener;

    public TextChangeWatcher(Function1 listener) {
        this.listener = listener;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String text;
        if (editable != null) {
            text = editable.toString();
        } else {
            text = null;
        }
        // A null Editable reaches the listener as "", so the listener never receives null.
        String value = text == null ? "" : text;
        listener.invoke(value);
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
    }
}
