/*
 * Declares one lookup returning an arbitrary retained-data object for a fragment, keyed by
 * fragment name.
 */
package ua.quarara.common;

public interface RetainableFragmentOwner
{
  Object getRetainedDataForFragment(String fragmentName);
}
