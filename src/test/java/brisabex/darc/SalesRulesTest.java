/*
 * Tests the sale rules without the UI, or with at most one screen: Form XML parsing and writing,
 * Transaction and OperatorLoader parsing, status codes, the RegexInputFilter account filter, the
 * 920 package groups and the carrier icons. Each test builds its input inline, and FORM is the
 * sample that the two Form tests share.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputFilter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.bluetooth.RegexInputFilter;
import brisabex.darc.TransactionClient.FieldKind;
import brisabex.darc.TransactionClient.FieldType;
import brisabex.darc.TransactionClient.Form;
import brisabex.darc.TransactionClient.Transaction;
import brisabex.darc.TransactionClient.Transaction.TransactionStatus;
import brisabex.recargat.R;

public class SalesRulesTest extends AppTestCase {
    /**
     * FORM has module 7 and two elements: a read-only select named with an escaped ampersand, with
     * one option of amount 10.5, and an element of type "raro" holding a numero input with minimum
     * 2.
     */
    static final String FORM = "<m_moduleId>7</m_moduleId><m_form>"
            + "<element><m_eType>select</m_eType><m_name>plan &amp; co</m_name><m_value>x</m_value><m_readonly>true</m_readonly>"
            + "<m_select><m_options><option><m_text>Uno</m_text><m_value>1</m_value><m_amount>10.5</m_amount></option></m_options></m_select></element>"
            + "<element><m_eType>raro</m_eType><m_name>ref</m_name><m_input><m_iType>numero</m_iType><m_iMinValue>2</m_iMinValue></m_input></element>"
            + "</m_form>";

    @Test
    public void formFieldsAreReadOnlyAtTheirDepths() throws Exception {
        // The form sits four tags deep here; with only three wrapping tags the elements come back
        // null.
        Form form = Form.parse("<a><b><c><d>" + FORM + "</d></c></b></a>");
        assertEquals(7, form.moduleId);
        assertEquals(2, form.elements.size());
        TransactionClient.FormField plan = form.elements.get(0);
        assertEquals(FieldType.select, plan.type);
        assertEquals("plan & co", plan.name);
        assertTrue(plan.readonly);
        assertEquals("Uno", plan.select.options.get(0).text);
        assertEquals(10.5f, plan.select.options.get(0).amount, 0);
        TransactionClient.FormField ref = form.elements.get(1);
        // The element typed "raro" still parses as FieldType.input.
        assertEquals(FieldType.input, ref.type);
        assertEquals(FieldKind.numero, ref.input.inputType);
        assertEquals(2, ref.input.minValue);

        assertNull(Form.parse("<a><b><c>" + FORM + "</c></b></a>").elements);

        // Putting a newline and indent between every pair of tags leaves the module id, the names,
        // readonly and minValue unchanged.
        Form spaced = Form.parse("<a><b><c><d>\n" + FORM.replace("><", ">\n  <") + "</d></c></b></a>");
        assertEquals(7, spaced.moduleId);
        assertEquals("plan & co", spaced.elements.get(0).name);
        assertTrue(spaced.elements.get(0).readonly);
        assertEquals(2, spaced.elements.get(1).input.minValue);
    }

    @Test
    public void formXmlReadsBack() throws Exception {
        Form form = Form.parse("<a><b><c><d>" + FORM + "</d></c></b></a>");
        // Only three wrapping tags are added around toAddonsXml, against four around FORM, and the
        // parse still finds the module id and both elements.
        Form back = Form.parse("<a><b><c>" + form.toAddonsXml() + "</c></b></a>");
        assertEquals(7, back.moduleId);
        assertEquals("plan & co", back.elements.get(0).name);
        assertEquals("1", back.elements.get(0).select.options.get(0).value);
        assertEquals(FieldKind.numero, back.elements.get(1).input.inputType);
        // toFormXml escapes the name again, writes an empty m_value for ref, and writes the input
        // kind numero as ref's type instead of its field type.
        assertTrue(form.toFormXml().contains("<element><m_name>plan &amp; co</m_name><m_value>x</m_value><type>select</type></element>"
                + "<element><m_name>ref</m_name><m_value></m_value><type>numero</type></element>"));
    }

    @Test
    public void transactionParseCutsEachPrintDataBlock() {
        // rcode 2 maps to EN_PROCESO, and each PrintData block becomes one entry, with its data
        // left escaped as "A&amp;B", unlike form names, which come back unescaped.
        Transaction tx = Transaction.parse("<r><transaction_id>42</transaction_id><rcode>2</rcode><rcode_description>En proceso</rcode_description>"
                + "<op_account>55</op_account><op_authorization>A1</op_authorization><printData>"
                + "<PrintData><m_label>Folio</m_label><m_data>A&amp;B</m_data></PrintData>"
                + "<PrintData><m_label>Plan</m_label><m_data>Diez</m_data></PrintData></printData></r>");
        assertEquals(42, tx.transactionId);
        assertEquals(TransactionStatus.EN_PROCESO, tx.resultCode);
        assertEquals(2, tx.printData.size());
        assertEquals("A&amp;B", tx.printData.get(0).data);
        assertEquals("Plan", tx.printData.get(1).label);
        assertEquals("Diez", tx.printData.get(1).data);
    }

    @Test
    public void statusCodes() {
        // Code 7 maps to a named status, while 10 and -1 both fall to DESCONOCIDO; fromString("x")
        // throws NumberFormatException instead of returning DESCONOCIDO.
        assertEquals(TransactionStatus.NoExisteTransaccionAsociadaATRequestID, TransactionStatus.fromCode(7));
        assertEquals(TransactionStatus.DESCONOCIDO, TransactionStatus.fromCode(10));
        assertEquals(TransactionStatus.DESCONOCIDO, TransactionStatus.fromCode(-1));
        try {
            TransactionStatus.fromString("x");
            throw new AssertionError("parsed");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void operatorsParseSkippingUnknownElements() throws Exception {
        // The Other element and the nested extra/y element are skipped; amount stays the string
        // "-1".
        List<OperatorLoader> ops = OperatorLoader.parse("<x><operators><Other><a>1</a></Other><Operator><operator_id>9</operator_id>"
                + "<name>Nueve</name><extra><y>e</y></extra><accountRegex>^[0-9]{4}$</accountRegex><amount>-1</amount></Operator></operators></x>");
        assertEquals(1, ops.size());
        assertEquals(9, ops.get(0).operatorId);
        assertEquals("Nueve", ops.get(0).operatorName);
        assertEquals("^[0-9]{4}$", ops.get(0).accountRegex);
        assertEquals("-1", ops.get(0).amount);
    }

    @Test
    public void accountFilterAcceptsOnlyTextThatCanStillMatch() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        // Each digit is appended on its own and accepted; once there are ten, a further digit or a
        // letter is refused, and after one digit is deleted the letter "x" is still refused.
        field.setFilters(new InputFilter[]{new RegexInputFilter("^[0-9]{10}$")});
        for (char c : "5512345678".toCharArray())
            field.append(String.valueOf(c));
        assertEquals("5512345678", field.getText().toString());
        field.append("9");
        field.append("a");
        assertEquals("5512345678", field.getText().toString());
        field.getText().delete(9, 10);
        assertEquals("551234567", field.getText().toString());
        field.append("x");
        assertEquals("551234567", field.getText().toString());
    }

    @Test
    public void packageGroupsMatchPrefixesOfTheirCheckbox() {
        // initOperatorPackages fills the static map keyed by operator id, which has an entry for
        // 920 but none for 1.
        ProductListActivity.initOperatorPackages();
        ProductListActivity.PackageGroup valor = ProductListActivity.operatorPackages.get(920);
        assertTrue(valor.isAvailableFor("VCEL150", R.id.checkbox_paquete));
        assertFalse(valor.isAvailableFor("VINT300", R.id.checkbox_paquete));
        assertTrue(valor.isAvailableFor("VINT300", R.id.checkbox_ta));
        assertTrue(valor.isAvailableFor("VIM5", R.id.checkbox_paquete2));
        // loginButton serves only as an id that belongs to no group, which gives false here and
        // null at findByCheckboxId.
        assertFalse(valor.isAvailableFor("VCEL150", R.id.loginButton));
        assertEquals("Internet movil", valor.findByCheckboxId(R.id.checkbox_paquete2).label);
        assertNull(valor.findByCheckboxId(R.id.loginButton));
        assertFalse(ProductListActivity.operatorPackages.containsKey(1));
    }

    /**
     * Builds bare operators holding only an id and a name, loads them into the app, and returns
     * the icon resource of each row of a new CarriersListActivity.
     */
    static List<Integer> icons(int... carrierIds) {
        List<OperatorLoader> carriers = new ArrayList<>();
        for (int id : carrierIds) {
            OperatorLoader op = new OperatorLoader();
            op.operatorId = id;
            op.operatorName = "op" + id;
            carriers.add(op);
        }
        app().setCarriers(carriers);
        CarriersListActivity activity = start(CarriersListActivity.class);
        ListView list = activity.findViewById(R.id.carrierlistView);
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            result.add(shadowOf(((ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
        return result;
    }

    @Test
    public void carrierIconStepsForIusaUnefonNextel() {
        // The icons for ids 4, 5 and 6 depend on which of them are present: 4 and 5 without 6
        // gives 4 the att_iusa_nextel icon, and 6 alone gets att_ius_une_nextel.
        assertEquals(List.of(R.drawable.telcel, R.drawable.att_iusa, R.drawable.unefon, R.drawable.nextel), icons(1, 4, 5, 6));
        assertEquals(List.of(R.drawable.att_iusa_nextel, R.drawable.unefon), icons(4, 5));
        assertEquals(List.of(R.drawable.att_iusa, R.drawable.nextel), icons(4, 6));
        assertEquals(List.of(R.drawable.unefon, R.drawable.att_iusa_nextel), icons(5, 6));
        assertEquals(List.of(R.drawable.att_ius_une_nextel), icons(6));
        // Three ids give only two rows, so operator 7 gets no row here.
        assertEquals(List.of(R.drawable.movistar, R.drawable.valor), icons(2, 920, 7));
    }
}
