/*
 * Runs a full-screen activity that checks local game files before showing a web game. prepare()
 * runs on one background executor: it reads the required version from the content store and then
 * either opens the game or offers a download, and download() sends throttled progress back to the
 * card. Results from the background tasks reach the views only through runUi, which drops them
 * once the destroyed flag is set. openGame() builds a restricted WebView that serves matching
 * public paths from the store and sends other main-frame hosts to external apps; it replaces the
 * native card only when a page that passes trusted() is committed. The back gesture, the resume
 * check and the error buttons all return to prepare() to check the files again.
 */
package br.com.quaratix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Fields such as status, detail, progress, primary and secondary point to views that showScreen
 * creates anew on each call, so code must set them only after the screen it expects has been
 * built.
 */
public final class MainActivity extends Activity {
    /**
     * The scheme and host of this start page must pass trusted(); otherwise onPageCommitVisible
     * and onPageFinished never call revealWeb and the loading card stays on top.
     */
    private static final String GAME = "https://portal.example/entrada?source=android";
    private static final int NAVY = Color.rgb(8, 20, 33);
    private static final int GOLD = Color.rgb(232, 199, 120);
    private static final int WHITE = Color.rgb(235, 242, 248);
    private static final int MUTED = Color.rgb(163, 184, 202);

    /**
     * A single worker runs the tasks from prepare, download and the resume check one at a time, in
     * the order they were submitted, so content store calls from this class never overlap.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private ContentStore content;
    private FrameLayout root;
    private LinearLayout screen;
    private TextView status;
    private TextView detail;
    private ProgressBar progress;
    private Button primary;
    private Button secondary;
    private WebView web;
    /**
     * Written on the worker by prepare and read on the UI thread by download after the button tap;
     * while it is still null, download() returns at once.
     */
    private ContentStore.Manifest offered;
    /**
     * Volatile because both the worker and the UI thread read it. While true it blocks prepare,
     * openGame and the resume check, and back() asks whether to pause.
     */
    private volatile boolean downloading = false;
    /**
     * Set first in onDestroy, so runUi and showError ignore any work that is still queued.
     */
    private volatile boolean destroyed = false;
    /**
     * Time of the last progress update passed to the UI, used to allow at most one UI post every
     * 120 ms.
     */
    private volatile long lastProgress = 0L;
    /**
     * Set by prepare and by the resume check; onResume looks for a new version only when more than
     * five minutes have passed since then.
     */
    private long lastCheck = 0L;
    /**
     * An empty value means no check has finished yet. verifiedVersion copies it only after
     * readyFor succeeds, and openGame loads only when both equal the store's currentVersion.
     */
    private volatile String requiredVersion = "";
    private volatile String verifiedVersion = "";

    /**
     * The store and root must exist before configureInsets adds listeners to root and before
     * prepare() builds the first screen into it. From API 33 the back gesture goes through the
     * dispatcher; older versions go through onBackPressed, and both call back().
     */
    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        // Keeps the display on while loading; onPause clears this flag and onResume sets it again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        content=new ContentStore(this);
        root=new FrameLayout(this);
        root.setBackgroundColor(NAVY);
        setContentView(root);
        configureInsets();
        if(Build.VERSION.SDK_INT>=33){
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        prepare();
    }

    /**
     * Converts dp to pixels and rounds: 22 dp at density 2.75 is 60.5, which becomes 61 px.
     */
    private int dp(float value){ return Math.round(value*getResources().getDisplayMetrics().density); }

    /**
     * Passing a transparent border skips the stroke, which gives filled buttons no outline.
     */
    private GradientDrawable card(int fill,int border,float radiusDp){
        GradientDrawable drawable=new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        if(border!=Color.TRANSPARENT){ drawable.setStroke(dp(1),border); }
        return drawable;
    }

    /**
     * setTextSize without a unit uses sp; each line also gets an extra 3 dp of spacing.
     */
    private TextView text(String value,float size,int color){
        TextView view=new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setLineSpacing(dp(3),1f);
        return view;
    }

    /**
     * From API 30 the window draws behind the system bars and root pads itself by hand. Older
     * versions estimate the keyboard height from the visible frame.
     */
    private void configureInsets(){
        if(Build.VERSION.SDK_INT>=30){
            getWindow().setDecorFitsSystemWindows(false);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets safe=insets.getInsets(WindowInsets.Type.displayCutout());
                Insets keyboard=insets.getInsets(WindowInsets.Type.ime());
                // The bottom padding is the larger of the cutout and the keyboard: with a cutout
                // bottom of 0 and a keyboard of 900 px, root gets 900 px of bottom padding.
                view.setPadding(
                    safe.left,
                    safe.top,
                    safe.right,
                    Math.max(safe.bottom,keyboard.bottom)
                );
                // Cutout and IME insets are zeroed in the returned value so that child views such
                // as the WebView do not pad for them a second time.
                return new WindowInsets.Builder(insets)
                    .setInsets(WindowInsets.Type.displayCutout()|WindowInsets.Type.ime(), Insets.NONE)
                    .setDisplayCutout(null)
                    .build();
            });
        }else{
            root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect visible=new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int rootHeight=root.getRootView().getHeight();
                // With a root height of 2400 and a visible bottom of 1500 this gives 900, which is
                // more than a quarter (600), so 900 is kept. A 120 px gap is below the quarter and
                // becomes 0.
                int keyboardHeight=Math.max(0,rootHeight-visible.bottom);
                // Small gaps are system bars, not a keyboard.
                if(keyboardHeight<=rootHeight/4) keyboardHeight=0;
                // Padding is set only when it changes, because setPadding triggers a new layout
                // that runs this listener again.
                if(root.getPaddingBottom()!=keyboardHeight) root.setPadding(0,0,0,keyboardHeight);
            });
        }
        immersive();
    }

    /**
     * Hides the status and navigation bars, and a swipe shows them for a while. It is called again
     * after screens are rebuilt, after pages load, on regaining focus and on resume.
     */
    private void immersive(){
        if(Build.VERSION.SDK_INT>=30){
            WindowInsetsController controller=getWindow().getInsetsController();
            if(controller!=null){
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        }else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Rebuilds the whole native card from nothing, so any view reference held from before this
     * call no longer points at anything on screen. The WebView is paused and detached but not
     * destroyed: web stays set while its parent is null, which back() and onResume check, and
     * openGame destroys it later.
     */
    private void showScreen(String message){
        if(web!=null) web.onPause();
        root.removeAllViews();
        ImageView image=new ImageView(this);
        image.setImageResource(R.drawable.launch_scene);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(image,new FrameLayout.LayoutParams(-1,-1));
        // The alpha bytes 0x22, 0x00 and 0xDD give a light tint at the top, clear in the middle
        // and a heavy tint at the bottom, behind the card.
        View shade=new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{
            0x22071830,0x00071830,0xDD071830
        }));
        root.addView(shade,new FrameLayout.LayoutParams(-1,-1));
        // fillViewport lets outer fill the screen, so the BOTTOM gravity keeps the card low. It
        // still scrolls when keyboard padding or a small screen leaves less room than the card
        // needs.
        ScrollView scroll=new ScrollView(this);
        scroll.setFillViewport(true);
        root.addView(scroll,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout outer=new LinearLayout(this);
        outer.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setPadding(dp(22),dp(30),dp(22),dp(30));
        scroll.addView(outer,new FrameLayout.LayoutParams(-1,-1));

        screen=new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER_HORIZONTAL);
        screen.setPadding(dp(24),dp(28),dp(24),dp(24));
        screen.setBackground(card(0xEA0B2037,Color.rgb(181,151,89),16));
        // The width is at most 440 dp, or else the screen width minus the 22 dp outer padding on
        // each side: a 360 dp screen gives 316 dp.
        LinearLayout.LayoutParams panelParams=new LinearLayout.LayoutParams(Math.min(dp(440),getResources().getDisplayMetrics().widthPixels-dp(44)),-2);
        outer.addView(screen,panelParams);

        ImageView emblem=new ImageView(this);
        emblem.setImageResource(R.mipmap.ic_launcher);
        screen.addView(emblem,new LinearLayout.LayoutParams(dp(64),dp(64)));
        TextView heading=text("NEXUS CLASH",27,GOLD);
        heading.setTypeface(Typeface.create("serif",Typeface.BOLD));
        LinearLayout.LayoutParams headingParams=new LinearLayout.LayoutParams(-1,-2);
        headingParams.setMargins(0,dp(16),0,dp(14));
        screen.addView(heading,headingParams);
        status=text(message,19,WHITE);
        screen.addView(status,new LinearLayout.LayoutParams(-1,-2));
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives steps of a tenth of a percent for the ratio that download
        // computes.
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(GOLD));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(35,55,72)));
        LinearLayout.LayoutParams progressParams=new LinearLayout.LayoutParams(-1,dp(8));
        progressParams.setMargins(0,dp(24),0,dp(14));
        screen.addView(progress,progressParams);
        // The bar stays indeterminate until a caller has a real fraction to show.
        progress.setIndeterminate(true);
        detail=text("Conectando ao seu universo…",14,MUTED);
        screen.addView(detail,new LinearLayout.LayoutParams(-1,-2));
        // button() adds each button to screen in call order, so primary sits above secondary and
        // both sit above the mark added later. Both start hidden, and each state sets their label,
        // listener and visibility.
        primary=button("Aguarde",true);
        secondary=button("",false);
        primary.setVisibility(View.GONE);
        secondary.setVisibility(View.GONE);
        TextView mark=text("ENCONTRO DE UNIVERSOS",12,MUTED);
        LinearLayout.LayoutParams markParams=new LinearLayout.LayoutParams(-1,-2);
        markParams.setMargins(0,dp(22),0,0);
        screen.addView(mark,markParams);
        immersive();
    }

    /**
     * Adds the button straight to the current screen, so it must be called after screen is
     * created. Filled buttons get a gold fill, navy text and no outline; the others get a dark
     * fill with a border.
     */
    private Button button(String label,boolean filled){
        Button button=new Button(this);
        button.setText(label);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setTextColor(filled?NAVY:WHITE);
        button.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        button.setBackground(card(filled?GOLD:Color.rgb(20,43,61),filled?Color.TRANSPARENT:Color.rgb(59,84,104),10));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,dp(54));
        params.setMargins(0,dp(14),0,0);
        screen.addView(button,params);
        return button;
    }

    /**
     * Does nothing during a download or after destroy. Clearing verifiedVersion first means
     * openGame cannot pass its check until this run has confirmed the files again.
     */
    private void prepare(){
        if(downloading||destroyed) return;
        lastCheck=System.currentTimeMillis();
        verifiedVersion="";
        showScreen("Preparando seu universo");
        // On the worker the order is: install bundled files, read the version, check the minimum
        // app version, check readiness, and only then fetch the manifest.
        work.execute(() -> {
            try{
                content.installBundled(this);
                JSONObject info=content.version();
                requiredVersion=info.getString("version");
                // minAppVersion defaults to 1 when missing. Any value above 4, for example 5,
                // throws a message whose prefix the catch block matches to show the update screen.
                if(info.optInt("minAppVersion",1)>4) throw new IOException("Atualize o APK do Nexus Clash para continuar.");
                // When the files already match, the version is marked as verified and the game
                // opens on the UI thread.
                if(content.readyFor(requiredVersion)){
                    verifiedVersion=requiredVersion;
                    runUi(()->openGame());
                    return;
                }
                ContentStore.Manifest manifest=content.fetchManifest();
                // The manifest must report the same version as the info read earlier in this run.
                // If they differ, the thrown message is passed through unchanged by the catch
                // block.
                if(!manifest.version.equals(info.getString("version"))) throw new IOException("O conteúdo está sendo atualizado. Tente novamente em instantes.");
                // The remaining size is computed before offer() and shown as the download size.
                // Zero changes the button to the label for finishing the update.
                long bytes=content.remaining(manifest);
                content.offer(manifest);
                offered=manifest;
                runUi(()->{
                    // The heading depends on content.ready(): one text for a store that already
                    // holds content, another for a first install.
                    status.setText(content.ready()?"Novos arquivos disponíveis":"Tudo pronto para começar");
                    progress.setIndeterminate(false);
                    StringBuilder message=new StringBuilder();
                    message.append("Baixe o conteúdo completo para entrar no jogo. Os arquivos ficam salvos no celular.\n\n");
                    message.append("Download: ").append(megabytes(bytes)).append('\n');
                    message.append("É necessário ter internet para jogar.");
                    detail.setText(message.toString());
                    primary.setText(bytes>0?"Baixar conteúdo do jogo":"Concluir atualização");
                    primary.setVisibility(View.VISIBLE);
                    primary.setEnabled(true);
                    primary.setOnClickListener(view -> download());
                    secondary.setVisibility(View.GONE);
                });
            }catch(Exception error){
                runUi(() -> {
                    // The catch block tells failures apart by message prefix, so these prefixes
                    // must match the texts thrown above.
                    if(error.getMessage()!=null && error.getMessage().startsWith("Atualize o APK")){
                        showError("Uma nova versão está disponível","Baixe a nova versão do aplicativo para continuar sua jornada.");
                        primary.setText("Atualizar aplicativo");
                        // showError set primary to retry; this replaces its label and listener so
                        // it opens the app download page in another app.
                        primary.setOnClickListener(view -> external(Uri.parse("https://portal.example/mobile/android")));
                    }else{
                        // The mid-update message from above is shown as it is; other failures get the connection text.
                        showError("Não foi possível conectar",error.getMessage()!=null&&error.getMessage().startsWith("O conteúdo está sendo atualizado")?error.getMessage():content.ready()?"Seus arquivos estão salvos. Reconecte-se para acessar sua conta.":"Confira sua conexão e tente novamente.");
                    }
                });
            }
        });
    }

    /**
     * Ignores a second tap and the case with no manifest. The pause button disables itself and
     * calls content.cancel(); the result then arrives through the worker's normal return or its
     * catch block.
     */
    private void download(){
        if(downloading||offered==null) return;
        downloading=true;
        primary.setVisibility(View.GONE);
        secondary.setText("Pausar download");
        secondary.setVisibility(View.VISIBLE);
        secondary.setEnabled(true);
        secondary.setOnClickListener(view -> {
            secondary.setEnabled(false);
            content.cancel();
        });
        progress.setIndeterminate(false);
        status.setText("Seu universo está chegando");
        detail.setText("Mantenha o aplicativo aberto. Os blocos concluídos ficam salvos caso você precise continuar depois.");
        work.execute(() -> {
            try{
                // The callback gets done, total and a status message. Its timing and posting to
                // the UI happen inside the callback, because it can run off the UI thread.
                content.download(offered,(done,total,message)->{
                    long now=System.currentTimeMillis();
                    // Throttle UI updates, but always show the final one.
                    if(now-lastProgress<120&&done<total) return;
                    lastProgress=now;
                    runUi(() -> {
                        status.setText(message);
                        // With 52428800 of 209715200 bytes done the bar is at 250 of 1000. A total
                        // of 0 shows a full bar, and min caps it at 1000.
                        progress.setProgress(total==0?1000:(int)Math.min(1000,done*1000L/total));
                        detail.setText(megabytes(done)+" de "+megabytes(total)+"\nMantenha o aplicativo aberto durante o download.");
                    });
                });
                // The flag must be cleared before prepare runs, because prepare returns at once
                // while downloading is true. prepare then checks readiness again and opens the
                // game if the store reports the files ready.
                downloading=false;
                runUi(this::prepare);
            }catch(Exception error){
                // Cleared here as well so that the retry button's prepare() is not blocked. A null
                // message gets the generic text saying the finished blocks are saved.
                downloading=false;
                runUi(() -> showError("Vamos continuar?",error.getMessage()==null?"A conexão foi interrompida. Seus blocos concluídos estão salvos.":error.getMessage()));
            }
        });
    }

    /**
     * Rebuilds the card with the title as status, an empty fixed progress bar, a retry button and
     * a button for the public website. Does nothing after destroy.
     */
    private void showError(String title,String message){
        if(destroyed) return;
        showScreen(title);
        progress.setIndeterminate(false);
        detail.setText(message);
        primary.setText("Tentar novamente");
        primary.setVisibility(View.VISIBLE);
        primary.setEnabled(true);
        primary.setOnClickListener(view -> prepare());
        secondary.setText("Abrir site oficial");
        secondary.setVisibility(View.VISIBLE);
        secondary.setEnabled(true);
        secondary.setOnClickListener(view -> external(Uri.parse("https://portal.example/")));
    }

    /**
     * Uses binary megabytes with one decimal in the pt-BR locale, so the decimal mark is a comma:
     * 52428800 gives "50,0 MB" and 1572864 gives "1,5 MB".
     */
    static String megabytes(long bytes){
        return String.format(Locale.forLanguageTag("pt-BR"),"%.1f MB",bytes/1_048_576.0);
    }

    /**
     * Requires https, exactly this host (subdomains fail), the default port or 443, and no user
     * info. Navigation, request interception and revealing the page all rely on this check.
     */
    private static boolean trusted(Uri uri){
        return "https".equalsIgnoreCase(uri.getScheme())
            && "portal.example".equalsIgnoreCase(uri.getHost())
            && (uri.getPort()==-1||uri.getPort()==443)
            && uri.getUserInfo()==null;
    }

    /**
     * Only https, mailto and tel are passed to other apps; any other scheme is dropped silently.
     * The BROWSABLE category limits the targets to activities that accept browsable intents.
     */
    private void external(Uri uri){
        String scheme=uri.getScheme();
        if(!"https".equalsIgnoreCase(scheme)&&!"mailto".equalsIgnoreCase(scheme)&&!"tel".equalsIgnoreCase(scheme)) return;
        try{
            startActivity(new Intent(Intent.ACTION_VIEW,uri).addCategory(Intent.CATEGORY_BROWSABLE));
        }catch(ActivityNotFoundException error){
            Toast.makeText(this,"Não foi encontrado um aplicativo para abrir este endereço.",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any difference between the required, verified and current store versions sends control back
     * to prepare instead of loading files that may be stale. An earlier WebView is stopped and
     * destroyed before a new one is made.
     */
    private void openGame(){
        if(destroyed||downloading) return;
        if(requiredVersion.isEmpty()||!requiredVersion.equals(verifiedVersion)||!requiredVersion.equals(content.currentVersion())){
            prepare();
            return;
        }
        if(web!=null){
            web.stopLoading();
            web.destroy();
        }
        web=new WebView(this);
        web.setBackgroundColor(NAVY);
        WebSettings settings=web.getSettings();
        // JavaScript and DOM storage are on; file and content access, mixed content, zoom, pop-up
        // windows and autoplay without a gesture are all off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setTextZoom(100);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        // Adds a marker to the default user agent, so every request from this WebView carries it.
        settings.setUserAgentString(settings.getUserAgentString()+" QuaraTixAndroid/4");
        if(Build.VERSION.SDK_INT>=26) settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies are accepted and third-party cookies refused for this view; onPause
        // flushes the cookies to storage.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        WebView.setWebContentsDebuggingEnabled(false);
        web.setWebViewClient(new WebViewClient(){
            @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){
                // Only main-frame navigations are checked. A host that passes the check stays in
                // the WebView; anything else goes to external() and the load is cancelled.
                if(!request.isForMainFrame()) return false;
                Uri uri=request.getUrl();
                if(trusted(uri)) return false;
                external(uri);
                return true;
            }
            // Serves public game files from the local content store instead of the network.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){
                Uri uri=request.getUrl();
                // Only plain GETs to the checked host and without a Range header are answered
                // locally. A Range request falls through to the network, because the local reply
                // is always the whole file with status 200.
                if(!"GET".equals(request.getMethod())||!trusted(uri)||request.getRequestHeaders().containsKey("Range")) return null;
                String path=uri.getPath();
                // The path must pass isPublicPath and have a store entry; returning null lets the
                // WebView fetch it normally.
                if(!ContentStore.isPublicPath(path)) return null;
                ContentStore.Entry entry=content.entry(path);
                if(entry==null) return null;
                try{
                    Map<String,String> headers=new HashMap<>();
                    // Long-lived cache headers plus the entry hash as ETag; Content-Length comes
                    // from the recorded entry size.
                    headers.put("Cache-Control","public, max-age=31536000, immutable");
                    headers.put("Content-Length",Long.toString(entry.size));
                    headers.put("X-Content-Type-Options","nosniff");
                    headers.put("ETag","\""+entry.hash+"\"");
                    // A charset is given only for text types and SVG; binary types get null.
                    return new WebResourceResponse(
                        entry.mime,
                        entry.mime.startsWith("text/")||entry.mime.endsWith("svg+xml")?"UTF-8":null,
                        200,"OK",headers,content.open(entry)
                    );
                }catch(IOException ignored){ return null; }
            }
            // Any certificate error cancels the load and shows an error screen; there is no path
            // that proceeds anyway.
            @Override public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error){
                handler.cancel();
                runUi(()->showError("Conexão protegida indisponível","Não foi possível verificar a conexão com o Nexus. Confira a data, a hora e a rede do aparelho."));
            }
            // Only main-frame failures replace the game; errors on subresources are ignored.
            @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){
                if(request.isForMainFrame()) runUi(()->showError("O Nexus está desconectado","Seus arquivos permanecem salvos. Confira sua conexão e tente novamente."));
            }
            @Override public void onReceivedHttpError(WebView view,WebResourceRequest request,WebResourceResponse response){
                // Only 5xx responses on the main frame show the error; 4xx responses stay in the
                // page.
                if(request.isForMainFrame()&&response.getStatusCode()>=500) runUi(()->showError("O Nexus volta em instantes","O servidor não respondeu. Tente novamente em alguns instantes."));
            }
            @Override public void onPageCommitVisible(WebView view,String url){
                // The page is revealed at first commit and again at finish; revealWeb ignores
                // calls for a view that has been replaced.
                if(trusted(Uri.parse(url))) revealWeb(view);
            }
            @Override public void onPageFinished(WebView view,String url){
                if(!trusted(Uri.parse(url))) return;
                revealWeb(view);
                // Marks the document root so scripts in the page can detect that they run inside
                // the Android app.
                view.evaluateJavascript("document.documentElement.dataset.nexusNative='android';",null);
                immersive();
            }
            // Returning true tells the WebView the app handled the crash, which keeps the app
            // process alive. The dead view is removed, and web is cleared only if it still points
            // at that view.
            @Override public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail){
                root.removeView(view);
                view.destroy();
                if(web==view) web=null;
                runUi(()->showError("Vamos retomar sua jornada?","O Android liberou a memória do jogo. Toque em tentar novamente para continuar."));
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient(){
            // Every permission request from the page is denied.
            @Override public void onPermissionRequest(PermissionRequest request){ request.deny(); }
        });
        // Downloads go to external(), so its scheme filter applies to them too.
        web.setDownloadListener((url,agent,disposition,mime,length)->external(Uri.parse(url)));
        status.setText("Abrindo o portal do Nexus");
        primary.setVisibility(View.GONE);
        secondary.setVisibility(View.GONE);
        progress.setIndeterminate(true);
        // Added invisible on top of the card, so the card stays visible until revealWeb.
        web.setVisibility(View.INVISIBLE);
        root.addView(web,new FrameLayout.LayoutParams(-1,-1));
        web.onResume();
        web.loadUrl(GAME);
        immersive();
    }

    /**
     * Ignores a view that is stale or no longer in root. Then it removes every other child of
     * root, walking backwards so removals do not shift the indexes still to be checked.
     */
    private void revealWeb(WebView view){
        if(destroyed||view!=web||view.getParent()!=root) return;
        view.setVisibility(View.VISIBLE);
        for(int i=root.getChildCount()-1;i>=0;i-=1){
            if(root.getChildAt(i)!=view) root.removeViewAt(i);
        }
    }

    private void runUi(Runnable action){
        // destroyed is checked when the action runs on the UI thread, not when it is posted, so
        // work queued before onDestroy is skipped too.
        runOnUiThread(()->{ if(!destroyed) action.run(); });
    }

    /**
     * During a download the back action only offers to pause; confirming calls content.cancel().
     */
    private void back(){
        if(downloading){
            new AlertDialog.Builder(this)
                .setTitle("Pausar download?")
                .setMessage("Os blocos concluídos ficam salvos para você continuar depois.")
                .setPositiveButton("Pausar",(dialog,id)->content.cancel())
                .setNegativeButton("Continuar baixando",null)
                .show();
            return;
        }
        // Only runs when the WebView is attached to root; after showScreen detaches it, back goes
        // straight to the exit prompt.
        if(web!=null&&web.getParent()!=null){
            // Lets the page handle back first: close a modal, block leaving a battle, or return home.
            web.evaluateJavascript(
                "(()=>{const d=[...document.querySelectorAll('dialog:modal')].at(-1);"
                    +"if(d){const e=new Event('cancel',{cancelable:true});d.dispatchEvent(e);if(!e.defaultPrevented&&d.open)d.close();return true;}"
                    +"if(typeof currentView!=='undefined'&&currentView==='battle'&&typeof battle!=='undefined'&&battle&&!battle.finished){"
                        +"if(typeof showToast==='function')showToast('Use os controles da batalha para sair com segurança.');return true;}"
                    +"if(typeof currentView!=='undefined'&&currentView!=='home'){"
                        +"const nav=document.querySelector('[data-game-shell]:not([data-nexus-nav-host])>.main-nav [data-ni-action=home]');"
                        +"if(nav&&!nav.disabled)nav.click();return true;}"
                    +"return false;})()",
                result -> {
                    // The script result arrives as a JSON string, so only "true" counts as
                    // handled. Otherwise the WebView goes back in history unless the URL contains
                    // "/jogar", and if it cannot go back the exit prompt opens.
                    if(!"true".equals(result)){
                        if(web.canGoBack()&&!web.getUrl().contains("/jogar")) web.goBack();
                        else confirmExit();
                    }
                }
            );
            return;
        }
        confirmExit();
    }

    /**
     * Offers to quit, to stay, or to check the files again through prepare().
     */
    private void confirmExit(){
        new AlertDialog.Builder(this)
            .setTitle("Até a próxima jornada")
            .setMessage("O que deseja fazer?")
            .setPositiveButton("Sair",(dialog,id)->finish())
            .setNegativeButton("Continuar",null)
            .setNeutralButton("Verificar arquivos",(dialog,id)->prepare())
            .show();
    }

    /**
     * Used on versions before API 33, where the dispatcher callback is not registered.
     */
    @Override public void onBackPressed(){ back(); }

    @Override public void onWindowFocusChanged(boolean focused){
        super.onWindowFocusChanged(focused);
        if(focused) immersive();
    }

    /**
     * Pauses the WebView, flushes cookies to storage and lets the screen turn off.
     */
    @Override protected void onPause(){
        super.onPause();
        if(web!=null) web.onPause();
        CookieManager.getInstance().flush();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override protected void onResume(){
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The version check runs only while the game page is attached, no download is running, and
        // more than five minutes have passed since the last check.
        if(web!=null&&web.getParent()!=null){
            web.onResume();
            long now=System.currentTimeMillis();
            if(!downloading&&now-lastCheck>5*60_000L){
                lastCheck=now;
                work.execute(() -> {
                    try{
                        JSONObject info=content.version();
                        // When the server version differs from the stored one, the page is asked
                        // whether it is on the home view with no modal dialog open, so the prompt
                        // does not interrupt play.
                        if(!info.getString("version").equals(content.currentVersion())){
                            runUi(() -> {
                                if(web==null||web.getParent()==null) return;
                                web.evaluateJavascript("typeof currentView!==\"undefined\"&&currentView===\"home\"&&!document.querySelector(\"dialog:modal\")",
                                    result -> {
                                        if("true".equals(result)){
                                            // The dialog cannot be dismissed; its only button runs
                                            // prepare, which then offers the download.
                                            new AlertDialog.Builder(this)
                                                .setTitle("Novos arquivos do Nexus")
                                                .setMessage("É necessário atualizar os arquivos para continuar jogando.")
                                                .setCancelable(false)
                                                .setPositiveButton("Baixar atualização",(dialog,id)->prepare())
                                                .show();
                                        }
                                    }
                                );
                            });
                        }
                    }catch(Exception ignored){ }
                });
            }
        }
        immersive();
    }

    @Override protected void onDestroy(){
        // Set before anything else, so pending runUi posts and showError calls do nothing. The
        // store work is then cancelled, the executor interrupted and the WebView destroyed.
        destroyed=true;
        content.cancel();
        work.shutdownNow();
        if(web!=null){
            web.stopLoading();
            web.destroy();
            web=null;
        }
        super.onDestroy();
    }
}
