package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

class TextUtils2 {
    public static boolean isBlank(String string) {
        // Whitespace-only strings count as blank.
        return string == null || string.trim().length() == 0;
    }

    private static String getNullUuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    public static boolean isNullUuid(String uuid) {
        // Throws NullPointerException on null input; the comparison is case-sensitive.
        return uuid.equals(getNullUuid());
    }

    public static boolean isValidUuid(String uuid) {
        try {
            UUID.fromString(uuid);
            return true;
        } catch (IllegalArgumentException exception) {
            //handle the case where string is not valid UUID
            return false;
        } catch (NullPointerException exception) {
            //handle the case where string is null
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Equal sizes plus an empty difference; duplicates are not counted, so [a,a,b] and [a,b,b]
     * report true.
     */
    public static <T> boolean haveSameElements(Collection<T> list1, Collection<T> list2) {
        boolean haveSameElements = false;

        if (list1.size() == list2.size()) {
            Collection<T> test = new ArrayList<T>(list1);
            test.removeAll(list2);
            if (test.size() == 0) {
                haveSameElements = true;
            }
        }

        return haveSameElements;
    }

    /**
     * Given 2 version numbers, this method compares them.
     *
     * @param version1
     * @param version2
     * @return -1 if version1 is less than version2
     * @return 0 if both are equal
     * @return +1 if version1 is greater than version2
     */
    public static int compareVersions(String version1, String version2) {
        // The shorter version is padded with "0" parts, so "1.2" equals "1.2.0". Non-numeric parts
        // throw NumberFormatException.
        List<String> v1 = new ArrayList<String>(Arrays.asList(version1.split("\\.")));
        List<String> v2 = new ArrayList<String>(Arrays.asList(version2.split("\\.")));

        if (v1.size() < v2.size()) {
            while (v1.size() != v2.size()) {
                v1.add("0");
            }
        } else if (v1.size() > v2.size()) {
            while (v1.size() != v2.size()) {
                v2.add("0");
            }
        }

        for (int i = 0; i < v1.size(); i++) {
            int vi1 = Integer.parseInt(v1.get(i));
            int vi2 = Integer.parseInt(v2.get(i));
            if (vi1 != vi2) {
                if (vi1 > vi2) {
                    return 1;
                } else if (vi1 < vi2) {
                    return -1;
                }
            }
        }
        return 0;
    }

}
