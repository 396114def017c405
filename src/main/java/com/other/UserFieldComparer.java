/*
 * Orders UserField objects alphabetically by name, ignoring case by comparing upper-cased copies.
 */
package com.other;

public class UserFieldComparer implements Comparer, Cloneable
{
    public int compare(Object o1, Object o2)
    {
        UserField uf1=(UserField)o1;
        UserField uf2=(UserField)o2;
        return (uf1.mName.toUpperCase().compareTo(uf2.mName.toUpperCase()));
    }
}
