package com.welvitro.html.form;

/**
 * Gives the text an input shows for one of its items.
 */
public interface ILabelProvider<T>
{
    String getText(T item);
}
