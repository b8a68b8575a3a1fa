/*
 * The host's part, done the way the uni-app host app does it, under Robolectric:
 *   mvn -q test -Dtest=ExampleHost -Dinput=example/sample.json
 * It grants the input's permissions, creates the component registered in dcloud_uniplugins.json,
 * applies the input's props, attaches the host view, fires surfaceCreated as the window would, calls
 * the input's JS methods by name, and prints every event the component fires and the files it wrote.
 */
package host;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import device.Cameras;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric with native graphics, so the bitmaps the component draws and encodes hold
 * real pixels. The fields are public so that LuanQingCameraTest can build an ExampleHost and reuse
 * its activity, events and component.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    /**
     * Built when the host is constructed and moved through setup to the resumed state. Every
     * context, permission and file directory below comes from this one activity.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Filled by the listener set in open, in the order the events fire. Tests clear it to look at
     * the events of a single step.
     */
    public final List<Event> events = new ArrayList<>();
    public UniSDKInstance instance;
    public UniComponent<?> component;

    @Test
    public void run() throws Exception {
        // The input path comes from the system property input and defaults to the sample. The file
        // must hold a calls array, while grant and props may be absent.
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("input", "example/sample.json"))), StandardCharsets.UTF_8));
        JSONArray grant = input.optJSONArray("grant");
        for (int i = 0; grant != null && i < grant.length(); i++) {
            // Permissions are granted before open, so the component already holds them when it is
            // created and its surface starts.
            shadowOf(activity.getApplication()).grantPermissions(grant.getString(i));
        }
        open(input.optJSONObject("props"));
        JSONArray calls = input.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            System.out.println("call " + call.getString("method"));
            call(call.getString("method"), call.optJSONArray("args"));
        }
        // Pause runs before destroy, in the order an activity leaves, so the component's teardown
        // has run before the files are listed.
        component.onActivityPause();
        component.onActivityDestroy();
        // Prints every regular file, with its size in bytes, under the external files and cache
        // directories, which are where the component's photos, videos and merged output land.
        for (File dir : new File[]{activity.getExternalFilesDir(null), activity.getExternalCacheDir()}) {
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                files.filter(Files::isRegularFile).forEach(f -> System.out.println("file " + f + " " + f.toFile().length()));
            }
        }
    }

    /** Creates the registered component, applies its props, attaches its view and starts its surface. */
    public void open(JSONObject props) throws Exception {
        Cameras.install(activity);
        instance = new UniSDKInstance(activity, activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        // Every event the component fires is recorded and printed; this is how tests observe
        // receiveRatio, receiveInfo and the rest.
        instance.setEventListener((type, params) -> {
            events.add(new Event(type, params));
            System.out.println("event " + type + " " + params);
        });
        // Only the first plugin of the first nativePlugins entry is created. Its class must have a
        // public constructor taking the instance, a parent container and component data.
        JSONObject plugin = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/dcloud_uniplugins.json")), StandardCharsets.UTF_8))
                .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
        component = (UniComponent<?>) Class.forName(plugin.getString("class"))
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(instance, new AbsVContainer(), new AbsComponentData());
        // Each public method annotated as a component prop whose name is a key in props is called
        // once, with that value as a string. Props that match no annotated method are ignored, and
        // a null props object sets nothing.
        for (Method method : component.getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null && props != null && props.has(prop.name())) {
                method.invoke(component, props.getString(prop.name()));
            }
        }
        // The view is attached and the component resumed before the surface callbacks fire, and
        // settle lets any work posted so far finish first.
        activity.setContentView(component.getHostView());
        component.onActivityResume();
        settle();
        // Expects the host view to be a ViewGroup whose first child is the preview SurfaceView.
        // Robolectric gives that view a fake holder whose registered callbacks are fired by hand
        // here.
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) component.getHostView()).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks does not disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        settle();
    }

    /** Calls a JS method by name; a JSON object argument becomes a Map. */
    public void call(String name, JSONArray args) throws Exception {
        // The first public method with this name that carries UniJSMethod is called, so overloads
        // are not told apart. A name with no such method throws.
        for (Method method : component.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                // One value per parameter: with null args every parameter is null, and with fewer
                // args than parameters args.get throws JSONException.
                Object[] values = new Object[method.getParameterCount()];
                for (int i = 0; i < values.length && args != null; i++) {
                    values[i] = toJava(args.get(i));
                }
                method.invoke(component, values);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no JS method " + name);
    }

    /** Runs the main looper until it and the FFmpeg runner's threads have nothing left to do. */
    public void settle() throws InterruptedException {
        // Idles the main looper, then sleeps 20 ms so background threads can post their results.
        // It repeats while a thread named rxffmpeg is alive or the looper has queued work, so it
        // returns only once both are quiet.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("rxffmpeg"))
                || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** An event that the component fired. */
    public record Event(String type, Map<String, Object> params) {
    }

    /**
     * Turns a JSONObject, recursively, into a HashMap; JSONArray values and primitives are
     * returned as they are.
     */
    private static Object toJava(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) value).get(key)));
            }
            return map;
        }
        return value;
    }
}
