/*
 * Resolves classes and methods by reflection, falling back to a static lookup table when the
 * direct name fails. findClass and findMethod each try the plain lookup first. On failure they
 * build a key, pass it through rotateChars and look it up in the shared table, which the static
 * initializer fills once. A hit gives a substitute name that is looked up again, and a miss
 * rethrows the original exception.
 */
package com.brabetix.runtime;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class ReflectionResolver
{
    static
    {
        // The table is filled locally and assigned to _myTable only at the end, so the field never
        // refers to a partly filled table. Keys must be stored already rotated, because both
        // lookups rotate before calling get.
        Hashtable lTable = new Hashtable();

        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");
        lTable.put("", "");

        _myTable = lTable;
    }

    /**
     * Shifts each ASCII character above 11 up by 11 modulo 128 and leaves control and non-ASCII
     * characters alone. For example, 'a' (97) becomes 'l' (108), and 'z' (122) wraps to 133 & 0x7F
     * = 5.
     */
    private static final String rotateChars(String name)
    {
        char[] lC = name.toCharArray();

        for (int i = lC.length - 1; i >= 0; --i)
        {
            char c = lC[i];

            if (c > 11 && (c | 0x7F) == 127) // only ASCII characters above 0x0B are shifted
            {
                lC[i] = (char) ((c + 11) & 0x7F);
            }
        }

        return new String(lC);
    }

    public static Method findMethod(Class cls, String methodName, Class[] parameterTypes) throws NoSuchMethodException
    {
        try
        {
            return cls.getMethod(methodName, parameterTypes);
        }
        catch (NoSuchMethodException lNSME)
        {
            // fall back to the table, keyed by "class/method(Ltype;...)"
            StringBuffer lSB = new StringBuffer(cls.getName());

            lSB.append('/');
            lSB.append(methodName);
            lSB.append('(');

            // A null array gives empty parentheses, and null elements are skipped. Primitive types
            // still get the L prefix: int.class gives "Lint;", while String.class gives
            // "Ljava/lang/String;".
            if (parameterTypes != null)
            {
                for (int i = 0; i < parameterTypes.length; ++i)
                {
                    Class lC = parameterTypes[i];

                    if (lC != null)
                    {
                        lSB.append('L');
                        lSB.append(lC.getName().replace('.', '/'));
                        lSB.append(';');
                    }
                }
            }

            lSB.append(')');

            String lResolved = (String) _myTable.get(rotateChars(lSB.toString()));

            if (lResolved != null)
            {
                // Retries with the mapped name but the same parameter types; if this also fails,
                // its own NoSuchMethodException propagates instead of lNSME.
                return cls.getMethod(lResolved, parameterTypes);
            }

            // No mapping exists, so the caller sees the exception from the first lookup.
            throw lNSME;
        }
    }

    public static Class findClass(String className) throws ClassNotFoundException
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException lCNFE)
        {
            String lResolved = (String) _myTable.get(rotateChars(className));
            if (lResolved != null)
            {
                // As in findMethod, a failure here throws the new ClassNotFoundException, not
                // lCNFE.
                return Class.forName(lResolved);
            }

            throw lCNFE;
        }
    }

    /**
     * Declared without an initializer, so the static block's assignment stands; an initializer
     * here would run after that block and overwrite the table.
     */
    private static Hashtable _myTable;
}
