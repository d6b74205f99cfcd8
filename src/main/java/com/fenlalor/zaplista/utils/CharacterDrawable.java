/*
 * Draws the solid colour first, then the letter in white, sized to half the height of the bounds
 * and centred on both axes.
 */
package com.fenlalor.zaplista.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

/**
 * A solid colour with a letter in white at its centre.
 */
public class CharacterDrawable extends ColorDrawable {

	private final String letra;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CharacterDrawable(String letra, int color) {
		super(color);
		this.letra = letra;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect b = getBounds();
		textPaint.setTextSize(b.height() / 2f);
		// Ascent is negative, so subtracting the midpoint of descent and ascent moves the baseline
		// down. For example, ascent -40 and descent 10 put the baseline 15 px below the centre.
		canvas.drawText(letra, b.exactCenterX(),
				b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}

}
