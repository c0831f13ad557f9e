/*
 * Serializable base for the model classes; it declares no fields of its own.
 */
package milo.android.app.model;

import java.io.Serializable;

public class BaseModel implements Serializable {
	private static final long serialVersionUID = 1L;
}
