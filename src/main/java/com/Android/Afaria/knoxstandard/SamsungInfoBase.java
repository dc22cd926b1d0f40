/*
 * Base for wrappers that read values from a policy object's fields through reflection. The
 * two-argument constructor checks that the named API class can be loaded, keeps the object, and
 * passes each declared field to handleField, which subclasses override. A failure on one field is
 * logged and the remaining fields are still visited. The helpers turn a field's value into strings
 * for those overrides.
 */
package com.Android.Afaria.knoxstandard;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.Android.Afaria.tools.DebugLogger;

public class SamsungInfoBase
{
  protected Object policyObject = null;

  /**
   * Leaves policyObject null and visits no fields.
   */
  public SamsungInfoBase() {
  }

  public SamsungInfoBase(Object policy, String apiClassName) {
    try {
      ClassLoader.getSystemClassLoader().loadClass(apiClassName);
      policyObject = policy;
      applyFields();
    } catch (ClassNotFoundException ex) {
      DebugLogger.logError("Samsung", "ClassNotFoundException: " + ex.getMessage());
    } catch (NullPointerException ex) {
      DebugLogger.logError("Samsung", "NullPointerException: " + ex.getMessage());
    }
  }

  private void applyFields()
  {
    Field[] fields = policyObject.getClass().getDeclaredFields();
    for (int i = 0; i < fields.length; ++i)
      try {
        handleField(fields[i]);
      } catch (IllegalArgumentException ex) {
        DebugLogger.logError("Samsung", "IllegalArgumentException: " + ex.getMessage());
      } catch (IllegalAccessException ex) {
        DebugLogger.logError("Samsung", "IllegalAccessException: " + ex.getMessage());
      } catch (UnknownFieldException ex) {
        DebugLogger.logError("Samsung", "UnknownFieldException: " + ex.getMessage());
      }
  }

  protected void handleField(Field field)
    throws UnknownFieldException, IllegalAccessException
  {
  }

  /**
   * Returns null for a null or empty list, otherwise the toString of each non-null element; for
   * example [a, null, 7] gives [a, 7], and a list holding only nulls gives an empty list.
   */
  protected List<String> getStringList(Field field) throws IllegalAccessException {
    List obj = (List)field.get(policyObject);
    if (obj == null) {
      return null;
    }

    int size = obj.size();
    if (size == 0) {
      return null;
    }

    List<String> list = new ArrayList<>(size);

    for (int i = 0; i < size; ++i) {
      Object e = obj.get(i);
      if (e != null) {
        list.add(e.toString());
      }
    }

    return list;
  }

  protected String getStringValue(Field field) throws IllegalAccessException {
    Object obj = field.get(policyObject);
    return obj == null ? null : obj.toString();
  }

  protected class UnknownFieldException extends Exception {
    private static final long serialVersionUID = 4511265283946600202L;

    public UnknownFieldException(String name)
    {
      super(name);
    }
  }
}
