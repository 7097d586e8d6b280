/*
 * Wraps a phone number string with a type and a label, but only the number has a getter, and only
 * the number takes part in equality and hashing, with null and "" counted as equal.
 */
package com.belrito.android.xsilibrary.contact;

import android.text.TextUtils;

import java.io.Serializable;

public class PhoneNumber implements Serializable
{
    private static final long serialVersionUID = -9126377398302143364L;

    private String number = "";

    /**
     * Starts at -1, and label starts at ""; neither is read by equals or hashCode.
     */
    private int type = -1;

    private String label = "";

    public PhoneNumber()
    {
        super();
    }

    public String getNumber()
    {

        return number;

    }

    @Override
    public boolean equals( Object other )
    {
        boolean result;

        if( this == other )
            result = true;
        else if( !( other instanceof PhoneNumber ) )
            result = false;
        else
        {
            PhoneNumber anotherPhoneNumber = (PhoneNumber) other;

            result = isSameField( this.number, anotherPhoneNumber.number );
        }

        return result;
    }

    private boolean isSameField( String thisField, String otherField )
    {

        if( TextUtils.isEmpty( thisField ) && TextUtils.isEmpty( otherField ) )
            return true;
        else if( !TextUtils.isEmpty( thisField ) && thisField.equals( otherField ) )
            return true;
        else
            return false;

    }

    @Override
    public int hashCode()
    {
        // Adds the number's hash to 2409, so an empty number hashes to 2409, which agrees with
        // equals grouping empty numbers together.
        int hashcode = 2409;

        hashcode = hashcode + this.number.hashCode();

        return hashcode;
    }

}
