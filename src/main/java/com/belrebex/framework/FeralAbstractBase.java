/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.belrebex.framework;

public abstract class FeralAbstractBase
{
}
