package common.propernames;

import common.Common;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import tiny.CollUtils;
import tiny.Empty;

/**
 * Accessors for various lists of proper names, such as human names and place names
 * <p/>
 * Not currently comprehensive, by any means (feel free to add more tidbits as the need arises)
 */
public class ProperNames {

    public static final List<String> humanNames;
    public static final List<String> humanFirstNames;
    public static final List<String> humanLastNames;

    public static final List<String> usStateNames;
    public static final List<String> cityNames;

    static {
        Class<?> me = ProperNames.class;
        humanNames = Common.readResource(me, "human-names.txt.gz");
        humanFirstNames = Common.readResource(me, "human-firstnames.txt.gz");
        humanLastNames = Common.readResource(me, "human-lastnames.txt.gz");

        usStateNames = Common.readResource(me, "us-states.txt");
        // Going through a hash set drops duplicate city names and the file's order, so cityNames
        // comes out in no fixed order.
        Set<String> myCityNames = Empty.hashSet(Common.readResource(me, "city-names.txt"));
        // cities shouldn't include any state names
        myCityNames.removeAll(usStateNames);
        // Wrapped so callers cannot change the list once the state names have been filtered out.
        cityNames = Collections.unmodifiableList(Empty.list(myCityNames));

    }

    public static String getRandomHumanName() {
        return CollUtils.randomElement(humanNames);
    }

    public static String getRandomHumanFirstName() {
        return CollUtils.randomElement(humanFirstNames);
    }

    public static String getRandomHumanLastName() {
        return CollUtils.randomElement(humanLastNames);
    }

    public static String getRandomCityName() {
        return CollUtils.randomElement(cityNames);
    }

    public static String getRandomUsStateName() {
        return CollUtils.randomElement(usStateNames);
    }

    public static void main(String[] _args) {
        // subList throws IndexOutOfBoundsException if the file holds fewer than 100 first names.
        for (String s : ProperNames.humanFirstNames.subList(0, 100)) {
            System.out.println(s);
        }
    }
}
