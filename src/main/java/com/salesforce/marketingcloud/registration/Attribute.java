/*
 * Abstract key/value pair, built through create and ordered by key while ignoring case, so that
 * "Email" and "email" compare as equal and "age" sorts before "Name".
 */
package com.salesforce.marketingcloud.registration;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import com.salesforce.marketingcloud.MCKeep;

import java.io.Serializable;

@Deprecated
public abstract class Attribute implements Parcelable, Serializable, Comparable {

	@RestrictTo(RestrictTo.Scope.LIBRARY)
	public static Attribute create(String key, String value) {
		return new AttributeImpl(key, value);
	}

	@NonNull
	@MCKeep
	public abstract String key();

	@NonNull
	@MCKeep
	public abstract String value();

	// Case-insensitive key comparison; treats missing keys as equal
	public final int compareKeys(Attribute o) {
		// A null key on either side, or a null other attribute, compares as 0.
		if (key() == null || o == null || o.key() == null) return 0;
		return key().compareToIgnoreCase(o.key());
	}

	@Override
	public int compareTo(Object o) {
		return compareKeys((Attribute) o);
	}
}
