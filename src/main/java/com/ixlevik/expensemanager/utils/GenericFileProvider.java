/*
 * A FileProvider subclass with no code of its own; all behaviour is inherited.
 */
package com.ixlevik.expensemanager.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
