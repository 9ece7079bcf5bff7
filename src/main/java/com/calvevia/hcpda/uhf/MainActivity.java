/*
 * Runs the reader app's main screen: a seven-tab pager of function pages, a toolbar menu of reader
 * diagnostics, and a CSV export action. The activity subscribes to UhfConnectionManager in
 * onCreate. It asks the manager to connect in onCreate and onResume, disconnects in onStop unless
 * the stop comes from a configuration change, and unsubscribes in onDestroy. Connection callbacks
 * drive a progress bar and toasts. Reader calls run on AppExecutors.serial() and the export runs
 * on AppExecutors.io(); each result is handed back through AppExecutors.post before any dialog or
 * toast is shown. Scan-key presses are forwarded to whichever page is current.
 */
package com.calvevia.hcpda.uhf;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.calvevia.hcpda.DeviceConfigManage;
import com.calvevia.hcpda.ModuleAPI;
import com.calvevia.hcpda.jxl.FileImport;
import com.calvevia.hcpda.uhf.core.AppExecutors;
import com.calvevia.hcpda.uhf.core.UhfConnectionManager;
import com.calvevia.hcpda.uhf.entity.UHFReaderResult;
import com.calvevia.hcpda.uhf.entity.UHFTagEntity;
import com.calvevia.hcpda.uhf.entity.UHFVersionInfo;
import com.calvevia.hcpda.uhf.entity.VswrEntity;
import com.calvevia.hcpda.uhf.enums.UHFRfMode;
import com.calvevia.hcpda.uhf.ui.main.BaseFragment;
import com.calvevia.hcpda.uhf.ui.main.InventoryFragment;
import com.calvevia.hcpda.uhf.ui.main.MainPagerAdapter;
import com.calvevia.hcpda.uhf.util.StoragePermissionHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 主页：7 个功能页，由 {@link MainPagerAdapter} + ViewPager2 + TabLayout 承载。
 * 本 Activity 只负责：工具栏、按键转发、导出、连接指示，以及通过 UhfConnectionManager
 * 管理读写器连接。
 */
public class MainActivity extends AppCompatActivity implements UhfConnectionManager.Listener {
    private static final String TAG = "MainActivity";

    /** 触发当前页扫描的物理按键。*/
    private static final int[] SCAN_KEY_CODES = {
            0,
            11, 293,
            290, 287, 286
    };

    MainPagerAdapter pagerAdapter;
    /**
     * Null until initPager runs; getCurrentFragment checks for that, so a key event arriving
     * earlier is simply dropped.
     */
    ViewPager2 viewPager;

    /** 盘点页不可用时导出所用的标签列表。*/
    public final List<UHFTagEntity> tagEntityList = new ArrayList<>();

    /**
     * Stays null until onCreate finds it, and updateConnectIndicator returns early while it is
     * null.
     */
    private LinearProgressIndicator connectProgress;

    /** The antenna test's progress dialog, dismissed at onDestroy if the result has not come. */
    private AlertDialog vswrProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the no-action-bar style is in place
        // when the window is built; the toolbar comes from the layout instead.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 没有全文件访问权限就引导授权，否则导出写不到共享存储
        StoragePermissionHelper.guideIfNeeded(this);

        initToolbar();
        initPager();

        connectProgress = findViewById(R.id.connect_progress);
        // 订阅连接状态。
        UhfConnectionManager.get().addListener(this);
        // The indicator is painted from the manager's current state right after subscribing, so it
        // is correct even before any callback arrives.
        updateConnectIndicator(UhfConnectionManager.get().isConnected());
        // 保证连接存在。
        UhfConnectionManager.get().connect(this);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The menu is inflated straight onto the Toolbar and no support action bar is set, so
        // clicks arrive through this listener rather than onOptionsItemSelected.
        toolbar.inflateMenu(R.menu.main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_appVersion:
                        toast(getString(R.string.app) + ":" + DeviceConfigManage.module_type);
                        break;
                    case R.id.item_apiVersion:
                        toast(getString(R.string.api) + ModuleAPI.getVersionCode);
                        break;
                    case R.id.item_UHFVersion:
                        showFirmwareVersion();
                        break;
                    case R.id.item_Temperature:
                        showTemperature();
                        break;
                    case R.id.item_vswr:
                        showVswrTest();
                        break;
                    case R.id.item_save_rf_flash:
                        saveRfConfigToFlash();
                        break;
                    case R.id.item_export:
                        exPort();
                        break;
                    default:
                        break;
                }
                // Returning true for every item, unknown ids included, marks each click as
                // handled.
                return true;
            }
        });
    }

    private void initPager() {
        // onConfigureTab indexes this array by pager position, so the order must match the page
        // order in MainPagerAdapter. Position 0 is the inventory page, which getInventoryFragment
        // also assumes.
        final String[] titles = {
                getString(R.string.inventory),
                getString(R.string.set),
                getString(R.string.read),
                getString(R.string.write),
                getString(R.string.lock),
                getString(R.string.location),
                getString(R.string.destory)
        };
        viewPager = findViewById(R.id.view_pager);
        TabLayout tabs = findViewById(R.id.tabs);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);

        // The two flags are autoRefresh = true, so tabs are rebuilt when the adapter's data
        // changes, and smoothScroll = false, so tapping a tab jumps straight to its page without
        // animating through the pages in between.
        new TabLayoutMediator(tabs, viewPager, true, false,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        tab.setText(titles[position]);
                    }
                }).attach();

        // 首帧之后放宽预加载页数，让其余功能页提前创建。
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // The current page plus 6 offscreen pages covers all seven tabs, so after the
                // first frame every page is created and kept alive instead of being rebuilt while
                // swiping.
                viewPager.setOffscreenPageLimit(6);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 配置变化（旋转）时不断开连接。
        if (isChangingConfigurations()) {
            return;
        }
        // Every real stop, including going to the background, drops the reader connection;
        // onResume asks for it again.
        UhfConnectionManager.get().disconnect();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing here, before super.onDestroy, stops connection callbacks from reaching an
        // activity that is being torn down.
        UhfConnectionManager.get().removeListener(this);
        if (vswrProgress != null) {
            vswrProgress.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到前台时确保已连接。
        UhfConnectionManager.get().connect(this);
        updateConnectIndicator(UhfConnectionManager.get().isConnected());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 filters out auto-repeats from a held key, so a page sees one down
        // and one up per press. The event still goes to super, so it is not consumed.
        if (event.getRepeatCount() == 0 && isScanKey(keyCode)) {
            dispatchKeyToCurrentPage(keyCode, true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() == 0 && isScanKey(keyCode)) {
            dispatchKeyToCurrentPage(keyCode, false);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * A linear scan over the six codes in SCAN_KEY_CODES; any other key only gets the default
     * handling.
     */
    private static boolean isScanKey(int keyCode) {
        for (int c : SCAN_KEY_CODES) {
            if (c == keyCode) return true;
        }
        return false;
    }

    /** 把扫码类按键（SCAN_KEY_CODES）分发给当前页。*/
    private void dispatchKeyToCurrentPage(int keyCode, boolean down) {
        // A null result or a page that is not a BaseFragment fails the instanceof check, and the
        // key is then ignored.
        Fragment f = getCurrentFragment();
        if (f instanceof BaseFragment) {
            if (down) ((BaseFragment) f).onKeyDownTo(keyCode);
            else ((BaseFragment) f).onKeyUpTo(keyCode);
        }
    }

    public Fragment getCurrentFragment() {
        if (viewPager == null) return null;
        // The fragment is looked up by the pager's current position rather than created here.
        // Callers test the result with instanceof, which also rejects null.
        return MainPagerAdapter.getFragment(getSupportFragmentManager(), viewPager.getCurrentItem());
    }

    public InventoryFragment getInventoryFragment() {
        // Position 0 is assumed to be the inventory page; null is returned if that slot holds
        // nothing or another type.
        Fragment f = MainPagerAdapter.getFragment(getSupportFragmentManager(), 0);
        return f instanceof InventoryFragment ? (InventoryFragment) f : null;
    }

    /** 读取固件版本并提示。*/
    private void showFirmwareVersion() {
        // The reader call runs on the serial executor, and only the toast is posted back. Success
        // requires a non-null result, result code 0 and non-null data; anything else shows the
        // generic failure text.
        AppExecutors.serial().execute(new Runnable() {
            @Override
            public void run() {
                UHFReaderResult<UHFVersionInfo> result = UHFReader.getInstance().getVersions();
                AppExecutors.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && result.getResultCode() == 0
                                && result.getData() != null) {
                            toast(getString(R.string.firmware_ver) + result.getData().getFirmwareVersion());
                        } else {
                            toast(getString(R.string.fail));
                        }
                    }
                });
            }
        });
    }

    private void showTemperature() {
        AppExecutors.serial().execute(new Runnable() {
            @Override
            public void run() {
                UHFReaderResult<Integer> result = UHFReader.getInstance().getTemperature();
                AppExecutors.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success is judged on the result code alone here; the data is appended to
                        // the label by string concatenation.
                        if (result != null && result.getResultCode() == 0) {
                            toast(getString(R.string.temperature) + result.getData());
                        } else {
                            toast(getString(R.string.fail));
                        }
                    }
                });
            }
        });
    }

    /** 天线驻波检测。*/
    private void showVswrTest() {
        // The dialog cannot be cancelled, so it blocks interaction until the worker posts back and
        // dismisses it.
        final AlertDialog progress = new AlertDialog.Builder(this)
                .setMessage(R.string.vswr_running)
                .setCancelable(false)
                .create();
        vswrProgress = progress;
        progress.show();
        AppExecutors.serial().execute(new Runnable() {
            @Override
            public void run() {
                // 测试前先停止盘点。
                UHFReader.getInstance().stopInventory();
                // 按当前频段区域测量；读取失败时测全频段。
                UHFReaderResult<Integer> regionRes = UHFReader.getInstance().getFrequencyRegion();
                // The measurement band is the reader's current region code when that read
                // succeeds with data. Otherwise it falls back to BAND_CODE_ALL; for example, a null
                // region result leads to a measurement with band 0xFF.
                final int band = (regionRes != null && regionRes.getResultCode() == 0
                        && regionRes.getData() != null) ? regionRes.getData() : BAND_CODE_ALL;
                final UHFReaderResult<List<VswrEntity>> vswrResult =
                        UHFReader.getInstance().getVswr(1, band);
                AppExecutors.post(new Runnable() {
                    @Override
                    public void run() {
                        // A destroyed activity has no window for dialogs; onDestroy has dismissed
                        // the progress dialog already.
                        if (isDestroyed()) {
                            return;
                        }
                        // The isShowing check keeps the dismiss from acting on a dialog that is no
                        // longer on screen.
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        // An empty list counts as failure, which guarantees that showVswrResult
                        // always receives at least one entry for its list.get(0).
                        if (vswrResult != null && vswrResult.getResultCode() == 0
                                && vswrResult.getData() != null && !vswrResult.getData().isEmpty()) {
                            showVswrResult(vswrResult.getData());
                        } else {
                            toast(getString(R.string.vswr_failed));
                        }
                    }
                });
            }
        });
    }

    /** 驻波结果：顶部大字总判定 + 限值 + 全部频点的 RL/VSWR 表（按回波损耗最差点判定）。未过线行标红。*/
    private void showVswrResult(List<VswrEntity> list) {
        // The worst point is the entry with the lowest return loss in tenths of a dB; on a tie the
        // earliest entry is kept. For example, values 152, 87 and 120 make the 87 entry (8.7 dB)
        // the worst. The whole test then passes or fails on that single point's VSWR.
        VswrEntity worst = list.get(0);
        for (VswrEntity e : list) {
            if (e.getReturnLossTenthDb() < worst.getReturnLossTenthDb()) {
                worst = e;
            }
        }
        // The boundary is inclusive: a worst-point VSWR of exactly 1.60 passes.
        boolean pass = worst.getVswr() <= VSWR_PASS_LIMIT;

        // The whole result view is built in code: a vertical column holding the verdict, the limit
        // line, the summary, a header row and one row per frequency point.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(12);
        root.setPadding(pad, pad, pad, pad);

        TextView verdict = new TextView(this);
        verdict.setTextSize(26f);
        verdict.setTypeface(Typeface.DEFAULT_BOLD);
        verdict.setGravity(Gravity.CENTER);
        verdict.setPadding(0, dp(4), 0, dp(4));
        verdict.setText(pass
                ? "✅ " + getString(R.string.vswr_result_pass)
                : "❌ " + getString(R.string.vswr_result_fail));
        verdict.setTextColor(ContextCompat.getColor(this,
                pass ? R.color.vswr_pass : R.color.vswr_fail));
        root.addView(verdict);

        TextView limit = new TextView(this);
        limit.setTextSize(13f);
        limit.setGravity(Gravity.CENTER);
        // Locale.US keeps "." as the decimal separator on every device, so the limit always reads
        // "1.60".
        limit.setText(getString(R.string.vswr_limit, String.format(Locale.US, "%.2f", VSWR_PASS_LIMIT)));
        root.addView(limit);

        TextView summary = new TextView(this);
        summary.setTextSize(14f);
        summary.setGravity(Gravity.CENTER);
        summary.setPadding(0, dp(4), 0, dp(8));
        summary.setText(getString(R.string.vswr_summary,
                String.format(Locale.US, "%.3f", worst.getFrequencyMhz()),
                formatVswr(worst), gradeText(worst)));
        root.addView(summary);

        // The header row is bold and never flagged. Data rows are flagged red when their VSWR is
        // above VSWR_PASS_LIMIT, the same boundary used for the verdict.
        root.addView(buildVswrRow(getString(R.string.vswr_freq), getString(R.string.vswr_rl),
                getString(R.string.vswr_value), getString(R.string.vswr_grade), true, false));
        for (VswrEntity e : list) {
            root.addView(buildVswrRow(
                    String.format(Locale.US, "%.3f", e.getFrequencyMhz()),
                    String.format(Locale.US, "%.1f", e.getReturnLossDb()),
                    formatVswr(e), gradeText(e), false, e.getVswr() > VSWR_PASS_LIMIT));
        }

        // Wrapping the column in a ScrollView keeps long frequency lists reachable inside the
        // dialog.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(root);

        new AlertDialog.Builder(this)
                .setTitle(R.string.vswr_result_title)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private View buildVswrRow(String c1, String c2, String c3, String c4,
                              boolean header, boolean fail) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(4), 0, dp(4));
        // Cells use width 0 with weights 1.4:1:1:1, so the frequency column gets 1.4 of 4.4 parts,
        // about 32% of the row width.
        row.addView(buildVswrCell(c1, 1.4f, header, fail));
        row.addView(buildVswrCell(c2, 1f, header, fail));
        row.addView(buildVswrCell(c3, 1f, header, fail));
        row.addView(buildVswrCell(c4, 1f, header, fail));
        return row;
    }

    private TextView buildVswrCell(String text, float weight, boolean header, boolean fail) {
        TextView cell = new TextView(this);
        cell.setText(text);
        cell.setTextSize(12f);
        cell.setGravity(Gravity.END);
        cell.setTypeface(header ? Typeface.DEFAULT_BOLD : Typeface.MONOSPACE);
        // For failing cells the bold typeface is applied after the header/monospace choice, so it
        // replaces that choice.
        if (fail) {
            cell.setTextColor(ContextCompat.getColor(this, R.color.vswr_fail));
            cell.setTypeface(Typeface.DEFAULT_BOLD);
        }
        cell.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, weight));
        return cell;
    }

    private String formatVswr(VswrEntity e) {
        double vswr = e.getVswr();
        // An infinite VSWR is shown as "∞", because String.format would otherwise print
        // "Infinity".
        return Double.isInfinite(vswr) ? "∞" : String.format(Locale.US, "%.2f", vswr);
    }

    /**
     * Return loss is mapped to grades at 2, 6, 10 and 14 dB, with each lower bound inclusive. For
     * example, 8.7 dB falls in the fair grade, exactly 10 dB counts as good and 1.5 dB gets the
     * lowest grade.
     */
    private String gradeText(VswrEntity e) {
        double rl = e.getReturnLossDb();
        if (rl < 2) return getString(R.string.vswr_grade_none);
        if (rl < 6) return getString(R.string.vswr_grade_poor);
        if (rl < 10) return getString(R.string.vswr_grade_fair);
        if (rl < 14) return getString(R.string.vswr_grade_good);
        return getString(R.string.vswr_grade_excellent);
    }

    private int dp(int d) {
        // Converts dp to pixels using the screen density and rounds to the nearest pixel; for
        // example, 12 dp at density 2.75 gives 33 px.
        return Math.round(d * getResources().getDisplayMetrics().density);
    }

    /** 把当前 RF 预设写入读写器掉电保持存储：先读当前预设，再固化；结果提示。*/
    private void saveRfConfigToFlash() {
        AppExecutors.serial().execute(new Runnable() {
            @Override
            public void run() {
                // The mode to store is read from the reader first. If that read fails or returns
                // no data, nothing is written and only a failure toast is posted.
                UHFReaderResult<UHFRfMode> current = UHFReader.getInstance().getRfMode();
                if (current == null || current.getResultCode() != 0
                        || current.getData() == null) {
                    AppExecutors.post(new Runnable() {
                        @Override
                        public void run() { toast(getString(R.string.fail)); }
                    });
                    return;
                }
                final UHFRfMode mode = current.getData();
                UHFReaderResult<Boolean> r = UHFReader.getInstance().saveRfModeToFlash(mode);
                final boolean ok = r != null && r.getResultCode() == 0;
                AppExecutors.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success the toast includes the id of the mode that was stored.
                        toast(ok ? getString(R.string.save_rf_flash_ok, String.valueOf(mode.getId()))
                                : getString(R.string.fail));
                    }
                });
            }
        });
    }

    /** 数据目录：{SD}/scanData/，不存在时创建。*/
    public static String getDBFileDir() {
        // The directory is created under the external storage root if missing, and the path is
        // returned with a trailing slash whether or not mkdirs created anything.
        String dbFilePath = Environment.getExternalStorageDirectory().getPath() + "/scanData/";
        File path = new File(dbFilePath);
        path.mkdirs();
        return dbFilePath;
    }

    public String getDate() {
        // Date and time with slashes and 24-hour clock, in the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(new Date());
    }

    public String getDate2() {
        // Date only, with dashes and no time part.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date());
    }

    /** 弹出"导出为"对话框，用户输入文件名后导出 CSV。 */
    public void exPort() {
        final View content = LayoutInflater.from(this).inflate(R.layout.dialog_export, null);
        final EditText input = content.findViewById(R.id.et_export_name);

        new AlertDialog.Builder(this)
                .setTitle(R.string.title)
                .setMessage(R.string.msg)
                .setView(content)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    // A blank or whitespace-only name becomes "epc.csv"; any other name gets
                    // ".csv" appended, so "shelf" becomes "shelf.csv" and "a.csv" becomes
                    // "a.csv.csv".
                    String name = input.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        name = "epc.csv";
                    } else {
                        name = name + ".csv";
                    }
                    startExport(name);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** 用盘点页的标签快照和显示格式跑 FileImport，结果回主线程 toast。 */
    private void startExport(final String fileName) {
        // CSV 写到共享外部存储，需"所有文件访问"权限；没有就只提示并跳授权页
        if (!StoragePermissionHelper.hasAllFilesAccess()) {
            // Without all-files access the export stops here, before any tag data is collected,
            // and the user is sent to the settings screen.
            toast(getString(R.string.export_need_storage_permission));
            StoragePermissionHelper.openAllFilesAccessSettings(this);
            return;
        }
        InventoryFragment f = getInventoryFragment();
        // The tag list is collected on the main thread before the IO task starts, so the worker
        // only reads the list handed to it. When the inventory page is missing, a copy of
        // tagEntityList is used instead.
        final List<UHFTagEntity> snapshot = (f != null) ? f.snapshotTags()
                : new ArrayList<UHFTagEntity>(tagEntityList);
        // Without an inventory page the export falls back to the non-ASCII display format.
        final boolean ascii = (f != null) && f.isAscii;
        AppExecutors.io().execute(new Runnable() {
            @Override
            public void run() {
                // FileImport.daochu reports success as a boolean, which picks the toast text on
                // the main thread.
                final boolean ok = FileImport.daochu(fileName, snapshot, ascii);
                AppExecutors.post(new Runnable() {
                    @Override
                    public void run() {
                        toast(getString(ok ? R.string.export_success : R.string.fail));
                    }
                });
            }
        });
    }

    @Override
    public void onConnectionChanged(boolean connected, String message) {
        // The indicator is refreshed on every change. A connect always toasts success, while a
        // disconnect toasts only when the message is non-empty.
        updateConnectIndicator(connected);
        if (connected) {
            toast(getString(R.string.success));
        } else if (!TextUtils.isEmpty(message)) {
            toast(message);
        }
    }

    private void updateConnectIndicator(boolean connected) {
        if (connectProgress == null) return;
        // 仅在确实处于"无连接 && 正在连接"时显示不定态进度条。
        boolean showing = !connected && UhfConnectionManager.get().isConnecting();
        connectProgress.setVisibility(showing ? View.VISIBLE : View.GONE);
    }

    private void toast(CharSequence msg) {
        // Toasts posted back by background tasks are dropped once the activity is finishing, and
        // empty messages are never shown.
        if (!isFinishing() && !TextUtils.isEmpty(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /** 驻波合格上限。*/
    private static final double VSWR_PASS_LIMIT = 1.60;
    /** 驻波测量 band：全频段。*/
    private static final int BAND_CODE_ALL = 0xFF;
}
