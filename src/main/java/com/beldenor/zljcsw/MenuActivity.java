/*
 * Menu screen that opens the server's module pages in WebViewActivity. Each launch resets the
 * chosen line to index 0 and saves it under "primary" in the "cfg" preferences. The line button
 * cycles through HOSTS. Every card and footer link builds its URL from HOSTS[primary] plus a path,
 * and passes primary as an extra. On first use, a dialog that cannot be dismissed blocks the menu
 * until the user agrees, and that consent is stored as "privacy_agreed". Back must be pressed
 * twice within two seconds to exit.
 */
package com.beldenor.zljcsw;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * 菜单页
 */
public class MenuActivity extends Activity {

    /** 域名列表：标签 = "线路 1 / 线路 2 ..."，第一条为默认主服务器 */
    public static final String[] HOSTS = {
            "https://line-one.example",   // 线路 1
            "https://line-two.example"    // 线路 2
    };

    /** 双击返回键退出的时间窗口（毫秒） */
    private static final long BACK_EXIT_INTERVAL = 2000L;

    private SharedPreferences prefs;
    /**
     * Index into HOSTS shared by every click handler; handlers read it at tap time, so a line
     * switch affects all later taps.
     */
    private int primary = 0;
    /**
     * Time of the last back press that only showed the hint; 0 means none yet.
     */
    private long lastBackTime = 0L;
    private TextView btnLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        prefs = getSharedPreferences("cfg", MODE_PRIVATE);
        // 每次启动固定使用线路1（index 0）
        primary = 0;
        // Overwrites any line saved by an earlier run, so a switch lasts only for this session.
        prefs.edit().putInt("primary", 0).apply();

        // 线路切换按钮
        btnLine = findViewById(R.id.btnLine);
        // Label must be set before the first switch so it matches primary from the start.
        updateLineText();
        btnLine.setOnClickListener(v -> switchLine());

        // 4 个模块卡片点击跳转
        bindCard(R.id.cardZrsqm, "责任书签名", "/Jckw/Zrsqm");
        bindCard(R.id.cardCssjy, "测试室记要", "/Jckw/Cssjy");
        bindCard(R.id.cardCscxj, "测试场小结", "/Jckw/Cscxj");
        bindCard(R.id.cardSchoolLogin, "学校登录填报", "/SchoolM/Login");

        // 测试室记要副标题支持 HTML
        TextView subCssjy = findViewById(R.id.subCssjy);
        // Legacy mode keeps the resource's HTML tags as styling instead of showing them as text.
        subCssjy.setText(Html.fromHtml(getString(R.string.sub_cssjy),
                Html.FROM_HTML_MODE_LEGACY));

        // 系统管理
        findViewById(R.id.txtAdmin).setOnClickListener(v -> {
            Intent i = new Intent(this, WebViewActivity.class);
            // Same HOSTS[primary] + path scheme as bindCard, with a fixed admin path.
            i.setData(Uri.parse(HOSTS[primary] + "/admin/"));
            i.putExtra("primary", primary);
            startActivity(i);
        });

        // 隐私政策
        findViewById(R.id.txtPrivacy).setOnClickListener(v -> {
            Intent i = new Intent(this, WebViewActivity.class);
            i.setData(Uri.parse(HOSTS[primary] + "/Help/Privacy.html"));
            i.putExtra("primary", primary);
            startActivity(i);
        });

        // 版本号
        try {
            // If the package lookup fails, the exception is swallowed and the view keeps its
            // layout text.
            String version = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.txtVersion))
                    .setText("质量监测信息交互V" + version);
        } catch (Exception ignored) { }

        // 版权年份
        ((TextView) findViewById(R.id.txtCopyright))
                .setText("张明•示例工作室 © " + Calendar.getInstance().get(Calendar.YEAR) + " 版权所有");

        // 首次打开时显示隐私政策确认弹窗
        checkPrivacyAgreement();
    }

    /**
     * 首次打开显示隐私政策，用户必须同意才能继续使用，不同意则退出
     */
    private void checkPrivacyAgreement() {
        // Once agreed, the dialog is never shown again on this install.
        if (prefs.getBoolean("privacy_agreed", false)) {
            return;
        }

        // 构建隐私政策摘要
        android.text.SpannableString msg = new android.text.SpannableString(
                "欢迎使用“质量监测信息交互”。为保护您的个人信息，请在开始前阅读并同意《隐私政策》。"
                        + "本应用仅在质量监测业务必需范围内收集学校账号、姓名、身份证号、手机号等信息。");
        // 标记"《隐私政策》"可点击
        msg.setSpan(new android.text.style.ClickableSpan() {
            @Override
            public void onClick(android.view.View widget) {
                Intent i = new Intent(MenuActivity.this, WebViewActivity.class);
                i.setData(Uri.parse(HOSTS[0] + "/Help/Privacy.html"));
                i.putExtra("primary", 0);
                startActivity(i);
            }
        }, 35, 41, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 《隐私政策》

        // 给"《隐私政策》"添加蓝色高亮
        msg.setSpan(new android.text.style.ForegroundColorSpan(
                Color.parseColor("#1890FF")), 35, 41, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Not cancellable, so back or outside taps cannot close it; only the buttons can.
        // Declining finishes without saving, so the dialog returns on the next launch.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("隐私政策提示")
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton("不同意并退出", (d, w) -> finish())
                .setPositiveButton("同意并继续", (d, w) -> prefs.edit().putBoolean("privacy_agreed", true).apply())
                .create();
        dlg.show();
        // 让 TextView 的 ClickableSpan 生效
        TextView tv = dlg.findViewById(android.R.id.message);
        // The message view exists only after show(); without LinkMovementMethod the ClickableSpan
        // would not react to taps.
        if (tv != null) tv.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
    }

    private void bindCard(int id, String title, String path) {
        // The lambda reads primary when tapped, not when bound; the title argument is not used
        // here.
        findViewById(id).setOnClickListener(v -> {
            Intent i = new Intent(this, WebViewActivity.class);
            i.setData(Uri.parse(HOSTS[primary] + path));
            i.putExtra("primary", primary);
            startActivity(i);
        });
    }

    private void updateLineText() {
        btnLine.setText("线路 " + (primary + 1));
    }

    private void switchLine() {
        // Wraps around; with two hosts the index goes 0 → 1 → 0.
        primary = (primary + 1) % HOSTS.length;
        prefs.edit().putInt("primary", primary).apply();
        updateLineText();
        // Shows only the host part of the chosen entry, without the scheme.
        Toast.makeText(this, "已切换：" + Uri.parse(HOSTS[primary]).getHost(), Toast.LENGTH_SHORT).show();

        // 透明度脉冲动画（alpha）
        ObjectAnimator oa = ObjectAnimator.ofFloat(btnLine, "alpha", 0.2f, 1.0f);
        oa.setDuration(300);
        oa.start();
    }

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // Example: a press at 1000 ms records the time; a press at 2500 ms (1500 < 2000) exits; a
        // press at 3500 ms would only reset the window.
        if (now - lastBackTime < BACK_EXIT_INTERVAL) {
            super.onBackPressed();
        } else {
            lastBackTime = now;
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
        }
    }
}
