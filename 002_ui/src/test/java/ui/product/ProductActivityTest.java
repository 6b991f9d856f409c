package ui.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.entity.ProductInfo;

import com.zaldevel.commutils.SerializableList;
import com.zaldevel.imageloader.ImageLoaderActivity;
import com.zaldevel.jzplatform.R;

import data.database.ProPhotoDBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsAProductWithClassDateAndPhoto() throws Exception {
        ProductFixture.baseData();
        String me = ProductFixture.member("新产品企业", "2", "1", "");
        ProductFixture.login(me);
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etCpmc)).setText("小型挖掘机");
        ((EditText) activity.findViewById(R.id.etJg)).setText("800");
        ((CheckBox) activity.findViewById(R.id.cbCz)).setChecked(true);

        // Class: 机械设备, then 挖掘机, in ClassActivity.
        activity.findViewById(R.id.product_Layout_cplb).performClick();
        ShadowActivity.IntentForResult forClass = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2028, forClass.requestCode);
        ClassActivity classes = Robolectric.buildActivity(ClassActivity.class, forClass.intent).setup().get();
        ((ListView) classes.findViewById(R.id.lvParent)).performItemClick(null, 0, 0);
        ((ListView) classes.findViewById(R.id.lvClass)).performItemClick(null, 0, 0);
        assertTrue(classes.isFinishing());
        shadowOf(activity).receiveResult(forClass.intent, Activity.RESULT_OK, shadowOf(classes).getResultIntent());
        assertEquals("挖掘机", ((TextView) activity.findViewById(R.id.tvCplb)).getText().toString());

        // Valid until 2030-06-30 in the date dialog.
        activity.findViewById(R.id.product_Layout_yxsx).performClick();
        AlertDialog date = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) date.findViewById(R.id.year)).setValue(2030);
        ((NumberPicker) date.findViewById(R.id.month)).setValue(6);
        ((NumberPicker) date.findViewById(R.id.day)).setValue(30);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2030-06-30", ((TextView) activity.findViewById(R.id.tvYxsx)).getText().toString());

        // One photo from the in-app picker.
        activity.findViewById(R.id.llCamera).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        idle();
        ShadowActivity.IntentForResult forPhoto = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageLoaderActivity.class.getName(), forPhoto.intent.getComponent().getClassName());
        assertEquals(3, forPhoto.intent.getIntExtra("MaxPhotoNum", 0));
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(activity).receiveResult(forPhoto.intent, Activity.RESULT_OK,
                new Intent().putExtra("urlList", new SerializableList(Arrays.asList(picture.getPath()))));

        activity.findViewById(R.id.tvEnter).performClick();
        Harness.waitFor(activity::isFinishing);
        ProductInfo saved = (ProductInfo) shadowOf(activity).getResultIntent().getSerializableExtra("proInfo");
        assertEquals("1", saved.getProductType());
        assertEquals(1, ProPhotoDBUtil.getInstance(activity).getList(saved.getProductID()).size());

        // The queued save and uploads reach the server and the OSS stand-in.
        ProductFixture.waitTimed(() -> ProductFixture.row("products", "ProductID", saved.getProductID()) != null);
        Map<String, String> row = ProductFixture.row("products", "ProductID", saved.getProductID());
        assertEquals("小型挖掘机", row.get("ProductName"));
        assertEquals("101", row.get("ClassID"));
        assertEquals("2030-06-30", row.get("ValidTime"));
        String photo = row.get("Photos");
        File oss = new File(System.getProperty("oss.standin.dir"), "product/" + me + "/" + photo);
        ProductFixture.waitTimed(() -> oss.isFile() && new File(oss.getPath() + "s").isFile());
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
}
