/*
 * An empty package-private class with no fields or methods.
 */
package com.ws.up.ui.activity;

class EmptyHolder
{
}
