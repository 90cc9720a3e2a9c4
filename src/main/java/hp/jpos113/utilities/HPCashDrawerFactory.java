/*
 * Creates HPCashDrawer implementations by constructing a CashDrawer for a device name.
 */
package hp.jpos113.utilities;

public class HPCashDrawerFactory {

    public HPCashDrawerFactory() {
    }

    public HPCashDrawer createCashDrawer(String deviceName) {
        return new CashDrawer(deviceName);
    }

    /**
     * Any exception thrown while constructing the drawer is swallowed, so callers must check for a
     * null result.
     */
    public HPCashDrawer createCashDrawers(String deviceName) {    //工厂方法
        HPCashDrawer hpcashDrawers = null;
        try {
            hpcashDrawers = createCashDrawer(deviceName);
        } catch (Exception exception) {
            hpcashDrawers = null;
        }
        return hpcashDrawers;
    }
    
}
