package com.sytanor.android.common.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adapter klasa bazowa, realizuje funkcjonalnosc wrappingu pojedynczego klikalnego tekstu,
 * stworzonego z xml reprezentowanego przez konkretna klase ladowane z resId
 * 
 */
public abstract class SingleClickableTextViewAdapter extends SingleTextViewAdapter implements View.OnClickListener {

    public SingleClickableTextViewAdapter(int layoutResId, int textViewResId) {
	super(layoutResId, textViewResId);

    }

    @Override
    protected TextView createView(final int position, final View convertView, final ViewGroup parent) {
	TextView v = super.createView(position, convertView, parent);

	// Each view from createView gets this adapter as its click listener; subclasses handle the tap
	// in onClick.
	v.setOnClickListener(this);
	return v;

    }
}
