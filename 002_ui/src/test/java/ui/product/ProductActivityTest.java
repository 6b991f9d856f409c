/*
 * Tests the product editor: a full add with class, expiry date and photo, the checks on an empty
 * name and class, and an edit that clears both type boxes. The add path chains screens by hand.
 * Each picker intent is captured with getNextStartedActivityForResult, the picker activity is
 * built from it, and its result is fed back with receiveResult. Saving finishes the editor with
 * the ProductInfo in its result intent. The test then polls the server store and the picture
 * folder for the queued save and uploads.
 */
package ui.product;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ui.product.ProductFixture.*;

import android.app.*;
import android.content.Intent;
import android.widget.*;

import app.entity.ProductInfo;

import com.zaldevel.commutils.SerializableList;
import com.zaldevel.imageloader.ImageLoaderActivity;
import com.zaldevel.jzplatform.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.*;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
    @Test
    public void addsAProductWithClassDateAndPhoto() throws Exception {
        // baseData fills the local class table that ClassActivity lists; without it the parent and
        // child lists used below would have nothing to click.
        baseData();
        String me = member("新产品企业", "2", "1", "");
        login(me);
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etCpmc)).setText("小型挖掘机");
        ((CheckBox) activity.findViewById(R.id.cbCz)).setChecked(true);

        // Class: 机械设备, then 挖掘机.
        activity.findViewById(R.id.product_Layout_cplb).performClick();
        IntentForResult forClass = shadowOf(activity).getNextStartedActivityForResult();
        // The editor is expected to ask for the class with request code 2028. receiveResult below
        // answers that same intent, so the result is matched to this request.
        assertEquals(2028, forClass.requestCode);
        ClassActivity classes = Robolectric.buildActivity(ClassActivity.class, forClass.intent).setup().get();
        ((ListView) classes.findViewById(R.id.lvParent)).performItemClick(null, 0, 0);
        ((ListView) classes.findViewById(R.id.lvClass)).performItemClick(null, 0, 0);
        // The picker's result intent is handed back as RESULT_OK against the original request.
        // This is how the chosen name reaches tvCplb and, after saving, ClassID 101 in the stored
        // row.
        shadowOf(activity).receiveResult(forClass.intent, Activity.RESULT_OK, shadowOf(classes).getResultIntent());
        assertEquals("挖掘机", text(activity, R.id.tvCplb));

        activity.findViewById(R.id.product_Layout_yxsx).performClick();
        AlertDialog date = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) date.findViewById(R.id.year)).setValue(2030);
        ((NumberPicker) date.findViewById(R.id.month)).setValue(6);
        ((NumberPicker) date.findViewById(R.id.day)).setValue(30);
        confirm();
        // The three pickers give a zero-padded date: year 2030, month 6 and day 30 become
        // 2030-06-30, which is also the ValidTime later found on the server.
        assertEquals("2030-06-30", text(activity, R.id.tvYxsx));

        // A photo from the in-app picker (its second choice).
        activity.findViewById(R.id.llCamera).performClick();
        // Choice 1 of the photo dialog must start ImageLoaderActivity with a limit of 3 photos.
        // The reply carries the picked paths as a SerializableList under urlList.
        pick(1);
        IntentForResult forPhoto = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageLoaderActivity.class.getName(), forPhoto.intent.getComponent().getClassName());
        assertEquals(3, forPhoto.intent.getIntExtra("MaxPhotoNum", 0));
        // A real 40 by 30 JPEG is written to the cache folder so the upload has an actual image
        // file to read.
        File picked = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg"));
        shadowOf(activity).receiveResult(forPhoto.intent, Activity.RESULT_OK,
                new Intent().putExtra("urlList", new SerializableList(Arrays.asList(picked.getPath()))));

        activity.findViewById(R.id.tvEnter).performClick();
        Harness.waitFor(activity::isFinishing);
        ProductInfo saved = (ProductInfo) shadowOf(activity).getResultIntent().getSerializableExtra("proInfo");
        // With only cbCz ticked, the saved ProductType is "1".
        assertEquals("1", saved.getProductType());

        // The queued save and uploads reach the server and the OSS stand-in.
        waitTimed(() -> row("products", "ProductID", saved.getProductID()) != null);
        Map<String, String> row = row("products", "ProductID", saved.getProductID());
        assertEquals("小型挖掘机|101|2030-06-30",
                row.get("ProductName") + "|" + row.get("ClassID") + "|" + row.get("ValidTime"));
        // The stored Photos value names the file under product/<owner>/ in the folder given by the
        // oss.standin.dir property. The wait requires both that file and a copy of it with s
        // appended.
        File oss = new File(System.getProperty("oss.standin.dir"), "product/" + me + "/" + row.get("Photos"));
        waitTimed(() -> oss.isFile() && new File(oss.getPath() + "s").isFile());
    }

    @Test
    public void refusesAProductWithoutNameOrClass() {
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class).setup().get();
        activity.findViewById(R.id.tvEnter).performClick();
        assertEquals("产品名称不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.etCpmc)).setText("无类别产品");
        activity.findViewById(R.id.tvEnter).performClick();
        assertEquals("请选择产品类别", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void editUntickingBothAttributesClearsTheType() throws Exception {
        baseData();
        String me = member("改产品企业", "2", "1", "");
        login(me);
        ProductInfo old = new ProductInfo();
        old.setmSysID(me);
        old.setProductID("P" + System.nanoTime());
        old.setProductName("挖掘机");
        old.setClassID("101");
        // Type "3" loads with cbCz ticked, the starting state the assertion below checks before
        // both boxes are cleared.
        old.setProductType("3");
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("proInfo", old)).setup().get();
        assertTrue(((CheckBox) activity.findViewById(R.id.cbCz)).isChecked());
        ((CheckBox) activity.findViewById(R.id.cbCz)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.cbCs)).setChecked(false);
        activity.findViewById(R.id.tvEnter).performClick();
        Harness.waitFor(activity::isFinishing);
        ProductInfo saved = (ProductInfo) shadowOf(activity).getResultIntent().getSerializableExtra("proInfo");
        // With neither box ticked, the saved type is an empty string rather than any of the
        // numbered types.
        assertEquals("", saved.getProductType());
    }
}
