package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import brisabex.recargat.R;

public class AccountJobsTest extends AppTestCase {

    @Test
    public void loginOpensMainMenuWithCatalogueLoaded() {
        MainActivity main = login("tienda1", "clave123");
        assertNotNull(main.findViewById(R.id.balanceTextView));
        assertEquals("Abarrotes La Esperanza", app().clientName);
        assertEquals(100, app().userId);
        assertEquals(7, app().getProducts().size());
        assertNotNull(app().findCarrierById(50));
        waitFor(() -> app().wsClient != null);
        assertEquals("Internet", app().wsClient.carriers.get(0).packs.get(0).pack);
    }

    @Test
    public void wrongPasswordShowsErrorAndRecoveryLink() {
        LoginActivity login = bind("tienda1");
        type(login, R.id.accountACText, "tienda1");
        type(login, R.id.claveDeAcceso, "otra");
        click(login, R.id.loginButton);
        waitForToast("Cuenta no válida");
        assertEquals(View.VISIBLE, login.findViewById(R.id.link_to_register).getVisibility());
    }
}
