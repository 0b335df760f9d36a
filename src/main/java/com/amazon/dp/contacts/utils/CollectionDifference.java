package com.amazon.dp.contacts.utils;

import java.util.Collection;

/**
 * A class for containing the difference between two collections. The types of the collections/lists
 * don't have to be the same
 */
public class CollectionDifference<K extends Collection> {
    /**
     * The constructor stores the given collections themselves, not copies, and both fields stay
     * publicly reassignable.
     */
    public Collection left; // an arbitrary collection containing exclusively-on-left items
    public Collection right; // an arbitrary collection containing exclusively-on-right items

    /**
     * Create a result response between left and right.
     * @param onlyOnLeft a populated collection containing the entries in the left list that are not in the right
     * @param onlyOnRight a populated collection containing the entries in the right list that are not in the left
     */
    public CollectionDifference(Collection<K> onlyOnLeft, Collection<K> onlyOnRight)
    {
        left = onlyOnLeft;
        right = onlyOnRight;

    }
}
