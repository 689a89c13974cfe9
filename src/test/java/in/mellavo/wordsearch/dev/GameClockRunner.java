package in.mellavo.wordsearch.dev;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/**
 * RobolectricTestRunner where Calendar.getInstance() in the game's code reads Robolectric's clock,
 * as System.currentTimeMillis() does: the JDK's Calendar is not instrumented, so without this the
 * hour, weekday and date the notification code reads would stay on the machine's clock while
 * idle and fire let time pass.
 */
public class GameClockRunner extends RobolectricTestRunner {
    public GameClockRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        // Builds a new list, so adding the interceptor leaves the collection returned by super
        // unchanged.
        List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new CalendarNow());
        return interceptors;
    }

    /** Calendar.getInstance(): now by Robolectric's clock (the other forms are left as they are). */
    public static class CalendarNow extends Interceptor {
        public CalendarNow() {
            // This MethodRef names every getInstance overload, so getMethodHandle must tell them
            // apart.
            super(new MethodRef(Calendar.class, "getInstance"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> now();
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            // Forms that take a TimeZone or Locale go to the real public Calendar method
            // unchanged.
            if (type.parameterCount() > 0) {
                return MethodHandles.publicLookup().findStatic(Calendar.class, methodName, type);
            }
            // The no-argument form is bound to now(), whose type () -> Calendar matches the call.
            return MethodHandles.lookup().findStatic(CalendarNow.class, "now", type);
        }

        // this class is loaded again in the sandbox, where System.currentTimeMillis is Robolectric's
        public static Calendar now() {
            // Keeps the default zone and locale and replaces only the instant, so every field
            // follows the sandbox clock.
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(System.currentTimeMillis());
            return calendar;
        }
    }
}
