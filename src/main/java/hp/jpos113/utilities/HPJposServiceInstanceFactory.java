/*
 * Builds JavaPOS service instances for the loader from a JposEntry: it loads the class named by
 * the entry's serviceClass property, creates it with its public no-argument constructor, and hands
 * the entry to the new DeviceService through setJposEntry before returning it.
 */
package hp.jpos113.utilities;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public final class HPJposServiceInstanceFactory implements JposServiceInstanceFactory {

    public HPJposServiceInstanceFactory() {
    }

    public JposServiceInstance createInstance (String deviceName, JposEntry props) throws JposException {
        //checks for serviceClass property
        if (!props.hasPropertyWithName("serviceClass")) {
            // A missing serviceClass is reported as JPOS_E_NOSERVICE before any class loading is
            // tried.
            throw new JposException (JposConst.JPOS_E_NOSERVICE, "The JposEntry does not contain the 'serviceClass' property " );
        }
        JposServiceInstance instance = null;
        try {
            String cname = (String)props.getPropertyValue("serviceClass");
            Class<?> clazz = Class.forName (cname);
            Constructor<?> cons = clazz.getConstructor ();
            instance = (JposServiceInstance) cons.newInstance ();
            // The class must be a concrete subclass of the abstract DeviceService. Otherwise this
            // cast fails, and the catch below reports JPOS_E_NOSERVICE, as it also does for load,
            // constructor and setJposEntry parsing errors.
            DeviceService deviceService = (DeviceService) instance;
            deviceService.setJposEntry(props);     //设置属性向量
            return instance;
        } catch (Exception ex) {
            // The original exception is kept as the cause, so the underlying load, cast or parse
            // error stays visible.
            throw new JposException (JposConst.JPOS_E_NOSERVICE, "Could not create the service instance ", ex);
        }
    }
}
