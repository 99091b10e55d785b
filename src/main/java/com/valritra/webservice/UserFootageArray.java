/*
 * Describes a list whose items are UserFootage elements typed as UserFootage.
 */
package com.valritra.webservice;

public class UserFootageArray extends CategoryListBase<UserFootage>
{
    @Override
    protected String getElementName()
    {
        return "UserFootage";
    }

    @Override
    protected Class<? extends UserFootage> getItemType()
    {
        return new UserFootage().getClass();
    }
}
