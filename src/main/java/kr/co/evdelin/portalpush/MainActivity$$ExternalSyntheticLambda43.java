package kr.co.evdelin.portalpush;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * When the dialog is shown, this runs MainActivity.$r8$lambda$2fcZRD9TZ_IMZGHjLmGa_Aj3lnk with the
 * values captured at construction.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda43 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Button f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ CheckBox f$4;
    public final /* synthetic */ CheckBox f$5;
    public final /* synthetic */ TextView f$6;
    public final /* synthetic */ ProgressBar f$7;
    public final /* synthetic */ String f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda43(MainActivity mainActivity, Button button, EditText editText, EditText editText2, CheckBox checkBox, CheckBox checkBox2, TextView textView, ProgressBar progressBar, String str) {
        this.f$0 = mainActivity;
        this.f$1 = button;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = checkBox;
        this.f$5 = checkBox2;
        this.f$6 = textView;
        this.f$7 = progressBar;
        this.f$8 = str;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // Arguments go in field order, f$0 to f$8, with the shown dialog last. The callee's
        // parameter order must match.
        MainActivity.$r8$lambda$2fcZRD9TZ_IMZGHjLmGa_Aj3lnk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, dialogInterface);
    }
}
