/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean, null for each thread
 * until that thread sets it.
 */
package com.ixlevan.usarock;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
