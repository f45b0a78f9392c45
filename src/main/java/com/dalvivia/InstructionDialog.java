/*
 * Dialog whose content view is inflated from the instruction layout resource.
 */
package com.dalvivia;

import android.app.Dialog;
import android.content.Context;

public class InstructionDialog extends Dialog {

	public InstructionDialog(Context context) {
		super(context);
		setContentView(R.layout.instruction);
	}

}
