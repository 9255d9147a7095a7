/*
 * Declares one method through which an implementer returns an arbitrary object as retained data.
 */
package ua.quarara.common;

public interface RetainableFragment
{
  Object getFragmentRetainedData();
}
