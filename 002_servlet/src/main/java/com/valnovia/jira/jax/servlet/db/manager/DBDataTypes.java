/*
 * Answers whether a field matches Integer, Double, Float, Long or String, with one method per type
 * and the same rule in each. A fieldValue that fails Utilities.isStringValid gives false before
 * any type check. With a declared fieldType, the answer is whether that type can hold the boxed
 * class. Without one, the sample dataTypeObject is tested with instanceof and, for the numeric
 * types, by parsing its text. Exceptions are logged and give false.
 */
package com.valnovia.jira.jax.servlet.db.manager;

import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

public class DBDataTypes 
{
    public boolean isInteger(Class<?> fieldType, String fieldValue, Object dataTypeObject)
    {
        boolean response = false;
        
        try
        {
            if(Utilities.isStringValid(fieldValue))
            {
                if(fieldType != null)
                    response = fieldType.isAssignableFrom(Integer.class);
                else response = dataTypeObject instanceof Integer || Utilities.isInteger(String.valueOf(dataTypeObject));
            }
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return response;
    }
    
    public boolean isDouble(Class<?> fieldType, String fieldValue, Object dataTypeObject)
    {
        boolean response = false;
        
        try
        {
            if(Utilities.isStringValid(fieldValue))
            {
                if(fieldType != null)
                    response = fieldType.isAssignableFrom(Double.class);
                else response = dataTypeObject instanceof Double || Utilities.isDouble(String.valueOf(dataTypeObject));
            }
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return response;
    }
    
    public boolean isFloat(Class<?> fieldType, String fieldValue, Object dataTypeObject)
    {
        boolean response = false;
        
        try
        {
            if(Utilities.isStringValid(fieldValue))
            {
                if(fieldType != null)
                    response = fieldType.isAssignableFrom(Float.class);
                else response = dataTypeObject instanceof Float || Utilities.isFloat(String.valueOf(dataTypeObject));
            }
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return response;
    }
    
    public boolean isLong(Class<?> fieldType, String fieldValue, Object dataTypeObject)
    {
        boolean response = false;
        
        try
        {
            if(Utilities.isStringValid(fieldValue))
            {
                if(fieldType != null)
                    response = fieldType.isAssignableFrom(Long.class);
                else response = dataTypeObject instanceof Long || Utilities.isLong(String.valueOf(dataTypeObject));
            }
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return response;
    }
    
    public boolean isString(Class<?> fieldType, String fieldValue, Object dataTypeObject)
    {
        boolean response = false;
        
        try
        {
            if(Utilities.isStringValid(fieldValue))
            {
                if(fieldType != null)
                    response = fieldType.isAssignableFrom(String.class);
                else response = dataTypeObject instanceof String;
            }
        }
        catch(Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return response;
    }
}
