package com.ixlevan.usarock;

import android.app.Service;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The station screens in the build, for the parameterised screen tests. */
final class Screens {
    /** One line per screen; a screen that comes into the build adds itself here. */
    static final List<Class<? extends AndromoActivity>> ALL = Arrays.<Class<? extends AndromoActivity>>asList(
            Radio100044.class,
            Radio100045.class,
            Radio100046.class,
            Radio100047.class,
            Radio100048.class,
            Radio100049.class,
            Radio100050.class,
            Radio100051.class,
            Radio100052.class,
            Radio100053.class,
            Radio100054.class,
            Radio100055.class,
            Radio100056.class,
            Radio100057.class,
            Radio100058.class,
            Radio100059.class,
            Radio100060.class,
            Radio100061.class,
            Radio100062.class,
            Radio100063.class,
            Radio100064.class,
            Radio100065.class,
            Radio100066.class,
            Radio100067.class,
            Radio100068.class,
            Radio100069.class,
            Radio100070.class,
            Radio100071.class,
            Radio100072.class,
            Radio100073.class,
            Radio100074.class,
            Radio100075.class,
            Radio100076.class,
            Radio100077.class,
            Radio100078.class,
            Radio100079.class,
            Radio100080.class,
            Radio100081.class,
            Radio100082.class
    );

    private Screens() {
    }

    /** The parameters of ParameterizedRobolectricTestRunner: {screen class, its simple name}. */
    static List<Object[]> parameters() {
        List<Object[]> list = new ArrayList<Object[]>();
        for (Class<?> screen : ALL) {
            list.add(new Object[]{screen, screen.getSimpleName()});
        }
        return list;
    }

    /**
     * The parameters for the screens whose stations include a remote playlist, so that their list
     * comes from their PlaylistManager. Read from the station data, as parameters are made before
     * the app's resources are loaded.
     */
    static List<Object[]> expandableParameters() throws Exception {
        String stations = new String(Files.readAllBytes(Paths.get("src/main/res/values/stations.xml")), "UTF-8");
        List<Object[]> list = new ArrayList<Object[]>();
        for (Object[] parameter : parameters()) {
            Matcher types = Pattern.compile("name=\"" + parameter[1] + "_track_types\">(.*?)</string-array>",
                    Pattern.DOTALL).matcher(stations);
            if (types.find() && types.group(1).contains("<item>playlist</item>")) {
                list.add(parameter);
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Service> playlistManager(Class<?> screen) throws ClassNotFoundException {
        return (Class<? extends Service>) Class.forName(screen.getName() + "_PlaylistManager");
    }

    /** One of the screen's station arrays by name: "files", "titles", "descriptions" or "types". */
    static String[] tracks(Context context, Class<?> screen, String kind) {
        int id = context.getResources().getIdentifier(screen.getSimpleName() + "_track_" + kind, "array",
                context.getPackageName());
        return context.getResources().getStringArray(id);
    }

    static String playlistFile(Class<?> screen) {
        return screen.getSimpleName() + "_playlist.json";
    }

    /** A broadcast action of the screen's PlaylistManager, e.g. "PLAYLIST_EXPANDED". */
    static String managerBroadcast(Class<?> screen, String name) {
        return "com.ixlevan.usarock." + screen.getSimpleName() + ".PlaylistManager.broadcast." + name;
    }
}
