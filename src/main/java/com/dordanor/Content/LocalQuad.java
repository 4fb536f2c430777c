/*
 * A quad built only from an extracted image path.
 */
package com.dordanor.Content;

public class LocalQuad extends AnnotatedQuad {

	public LocalQuad(String source)
	{
		super();
		mExtractedFile = source;
	}
}
