/*
 * Sets up the product registration library from an AppInfra and user data, then registers a
 * product by its STN for that user, handing the given GalriZoListener to UserWithProducts.
 */
package app.registration;

import android.content.Context;

import com.philips.cdp.prodreg.launcher.PRDependencies;
import com.philips.cdp.prodreg.launcher.PRInterface;
import com.philips.cdp.prodreg.launcher.PRSettings;
import com.philips.cdp.prodreg.register.Product;
import com.philips.cdp.prodreg.register.UserWithProducts;
import com.philips.cdp.prxclient.PrxConstants;
import com.philips.platform.appinfra.AppInfra;
import com.philips.platform.pif.DataInterface.USR.UserDataInterface;

import ga.GalriZoListener;

import java.util.Date;

public class ProductRegistrar {

    private UserDataInterface userData;
    private Context context;

    public ProductRegistrar(Context context, AppInfra appInfra, UserDataInterface userData) {
        this.context = context;
        this.userData = userData;

        // This setup runs in the constructor, so every new instance repeats it; appInfra is passed
        // both here and into PRDependencies.
        com.philips.cdp.prodreg.launcher.a_2.c().o(appInfra);
        PRDependencies emDependencies = new PRDependencies(appInfra, userData);
        PRSettings mPrSettings = new PRSettings(context);
        PRInterface prInterface = new PRInterface();
        prInterface.a(emDependencies, mPrSettings);
    }

    public void registerProduct2(String productSTN, GalriZoListener galriZoListener) {
        Product product = new Product(productSTN, PrxConstants.Sector.B2C, PrxConstants.Catalog.CONSUMER);
        // %tF formats the current date in the default time zone as year-month-day, in the
        // yyyy-MM-dd pattern.
        product.setPurchaseDate(String.format("%tF", new Date()));
        UserWithProducts userWithProducts = new UserWithProducts(context, galriZoListener, userData);
        userWithProducts.registerProduct(product);
    }
}
