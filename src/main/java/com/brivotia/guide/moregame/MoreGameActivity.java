/*
 * Shows a grid of other games, read from a locally stored XML list with icons, and opens a tapped
 * game's store page. `onCreate` wires the views, resolves `storageDir`, reads the download extra
 * and calls `startLoading`. That sets `loading` and runs LoadGamesTask: before the task runs it
 * starts a timer that spins the loading image, in the background it makes sure the data files
 * exist, and afterwards it fills the grid and clears `loading`. The next timer tick then hides the
 * indicator and cancels the timer. `gameList` is shared by the adapter and the click handler,
 * which both index it by grid position.
 */
package com.brivotia.guide.moregame;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivotia.guide.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MoreGameActivity extends Activity {

    /**
     * Non-null only while ticking. Handler case 2 nulls it so that a later `startRefreshTimer` can
     * create a new one.
     */
    Timer refreshTimer;
    private ImageButton closeButton;
    private Context context;
    private GridView gridView;
    /**
     * Replaced on every `populateGrid`. The adapter reads this field directly, so its size and
     * order define the grid.
     */
    private List<Map<String, Object>> gameList;
    /**
     * Ends with a slash from GameStoreConfig, so paths built with "/" contain a double slash,
     * which java.io.File normalizes.
     */
    private String storageDir = "";
    public String downloadExtraKey = "IS_DOWNLOAD_GAMES";
    private Boolean downloadGames = false;
    private TextView loadingText;
    private ImageView loadingImage;
    private RelativeLayout loadingLayout;
    private TextView refreshText;
    /**
     * Set on the UI thread and read on each timer tick to choose message 1 (spin) or 2 (stop).
     */
    public boolean loading = false;

    /**
     * Handles the refresh timer's ticks: spins the loading animation while loading
     * and hides it (stopping the timer) once loading is done.
     */
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    loadingImage.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    // Each 100 ms tick adds 10 degrees, so one full turn takes 36 ticks, about 3.6
                    // seconds.
                    loadingImage.setRotation(loadingImage.getRotation() + 10);
                    break;

                case 2:
                    if (refreshTimer != null)
                        refreshTimer.cancel();
                    refreshTimer = null;
                    loadingImage.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Handles taps on the game grid items.
     * Opens the corresponding app's page in the Play Store.
     */
    private void onGameItemClick(AdapterView parent, View view, int position, long id) {
        Uri uri = Uri.parse("market://details?id=" + gameList.get(position).get("package"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // When no app handles the market URI, the exception is swallowed and the tap does nothing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
        }
    }

    /**
     * Ensures the game data and icons are available in external storage.
     * Either downloads from the provider or copies from assets.
     */
    private void ensureGameData() {
        // With the extra set, this branch downloads even when the XML already exists. Constructing
        // ZipAssetCopier sets the static context that its `unzip` uses to find the destination.
        if (this.downloadGames) {
            new ZipAssetCopier(this.context); // unzip stores into this activity's store dir
            GameDownloader.download(GameStoreConfig.getDownloadUrl());
        } else {
            String xmlPath = this.storageDir + "/ArcadeGame.xml";
            File gameXmlFile = new File(xmlPath);

            // Files are only fetched when the XML is missing, so an existing list is reused as is.
            if (!gameXmlFile.exists())
                copyLocalOrDownload();
        }
    }

    /**
     * Tries the bundled asset archive first and downloads only when `copyFromAssets` reports
     * false, which it does for any failure, including a missing asset.
     */
    private void copyLocalOrDownload() {
        try {
            Log.i("moregamelog", "useLocalStore");
            ZipAssetCopier assetCopier = new ZipAssetCopier(this.context);
            boolean copyResult = assetCopier.copyFromAssets();

            if (!copyResult) {
                Log.i("moregamelog", "useLocalStore = !copyResult");
                GameDownloader.download(GameStoreConfig.getDownloadUrl());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the game list data to the GridView via a custom adapter
     * and sets up the item click listener.
     */
    private void populateGrid() {
        // Runs on the UI thread from `onLoadFinished`, after the background work has finished
        // writing files.
        gameList = loadGameList();
        // An empty list reveals the refresh text, whose click listener starts another load.
        this.refreshText.setVisibility(gameList.isEmpty() ? View.VISIBLE : View.GONE);
        GameListAdapter adapter = new GameListAdapter(this);

        // Portrait gets 3 columns; any other orientation gets 5.
        int numColumns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 3: 5;
        this.gridView.setNumColumns(numColumns);
        this.gridView.setAdapter(adapter);
        this.gridView.setOnItemClickListener(
                (parent, view, position, id) -> onGameItemClick(parent, view, position, id));
    }


    /**
     * Parses the game list from the XML file to a list of maps,
     * excluding the current app from the list.
     */
    private List<Map<String, Object>> loadGameList() {
        // An empty list comes back when the XML is missing, the parse returns null, or the parse
        // throws. In that last case the loop never runs because `agList` is never assigned.
        List<Map<String, Object>> data = new ArrayList<>();

        String xmlPath = this.storageDir + "/ArcadeGame.xml";

        File gameXmlFile = new File(xmlPath);
        if (!gameXmlFile.exists())
            return data;

        try (FileInputStream gameXml = new FileInputStream(gameXmlFile)) {
            List<GameInfo> agList = GameListParser.parseGameList(gameXml);

            if (agList == null)
            {
                Log.i("moregamelog", "agList is null!");
                return data;
            }

            for (GameInfo ag : agList) {
                // Skips the running app's own package so that it never lists itself.
                if (this.getPackageName().equals(ag.getPackageName()))
                    continue;
                Map<String, Object> map = new HashMap<>();
                map.put("title", ag.getTitle());
                map.put("info", ag.getInfo());
                // With the icon name "a.png" this gives storageDir + "/a.png", and the adapter
                // decodes the file from that path.
                map.put("img", this.storageDir + "/" + ag.getIconName());
                // Every entry gets the same badge path; the adapter only uses it when `newFlag` is
                // "1".
                map.put("img_new", this.storageDir + "/newIcon.png");
                map.put("package", ag.getPackageName());
                map.put("newFlag", ag.getNewFlag());

                data.add(map);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Shows the loading indicator and triggers the background loading task.
     */
    public void startLoading() {
        // Set before the task starts, so the timer's first tick already sends message 1.
        this.loading = true;
        this.refreshText.setVisibility(View.GONE);

        // The "" argument is passed through to `runInBackground`, which ignores it.
        new LoadGamesTask().execute("");
    }

    /**
     * Starts a timer that periodically sends refresh messages to the UI handler.
     */
    public void startRefreshTimer() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MoreGameActivity.this.loading ? 1 : 2;
                MoreGameActivity.this.uiHandler.sendMessage(message);
            }
        };

        // When a timer is already running it is kept, and the new task built above is simply
        // dropped.
        if (this.refreshTimer == null) {
            this.refreshTimer = new Timer(true);
            // A daemon timer that sends the first tick after 1 ms and then one every 100 ms.
            this.refreshTimer.schedule(task, 1, 100);
        }
    }

    /**
     * Inflates the layout, initializes UI components, and starts the game data loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moregame);
        this.context = this;

        this.refreshText = findViewById(R.id.txt_moregame_refresh);
        this.refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreGameActivity.this.refreshText.setVisibility(View.GONE);
                MoreGameActivity.this.startLoading();
            }
        });

        this.closeButton = findViewById(R.id.btn_close);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreGameActivity.this.finish();
            }
        });

        this.loadingImage = findViewById(R.id.loging_img);
        this.loadingLayout = findViewById(R.id.main_Longing);
        this.loadingText = findViewById(R.id.loging_txt);
        this.gridView = findViewById(R.id.gv_moregame);
        this.gridView.setCacheColorHint(0);
        this.gridView.setFastScrollEnabled(true);
        this.gridView.setSelector(R.drawable.row_game_item_list_selector);

        // Must be set before `startLoading`, because both the background task and `loadGameList`
        // build paths from it.
        this.storageDir = GameStoreConfig.getStoreDir(this);
        Bundle extras = getIntent().getExtras();

        // Without extras, or without the key, the local-or-asset path is used.
        if (extras != null)
            this.downloadGames = extras.getBoolean(this.downloadExtraKey, false);

        startLoading();
    }

    /**
     * `onPreExecute` and `onPostExecute` run on the main thread and `doInBackground` runs on a
     * worker thread, so views are only touched in the former two.
     */
    class LoadGamesTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MoreGameActivity.this.startRefreshTimer();
        }

        @Override
        protected Integer doInBackground(String... params) {
            return runInBackground(params);
        }

        protected Integer runInBackground(String... params) {
            // The 0 result reaches `onLoadFinished` but is never used.
            MoreGameActivity.this.ensureGameData();
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            onLoadProgress(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            onLoadFinished(result);
        }

        protected void onLoadProgress(Integer[] values) {
        }

        protected void onLoadFinished(Integer result) {

            // The grid is filled before `loading` is cleared, so the spinner keeps turning until
            // the data is shown; the next tick then sends 2.
            MoreGameActivity.this.populateGrid();
            MoreGameActivity.this.loading = false;
        }
    }

    /**
     * Stored in each row's tag so that recycled rows skip the `findViewById` lookups.
     */
    public final class ViewHolder {
        public ImageView iconView;
        public ImageView newBadge;
        public TextView titleView;
    }

    public class GameListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public GameListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // `populateGrid` assigns `gameList` before creating the adapter, so this is never
            // called on a null list.
            return MoreGameActivity.this.gameList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are looked up by position in `gameList` instead, so the null item and the id 0
            // below are never consulted.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with a null parent, so the root layout params of the item layout are
                // not applied.
                convertView = inflater.inflate(R.layout.moregame_item, null);
                holder.iconView = convertView.findViewById(R.id.img);
                holder.newBadge = convertView.findViewById(R.id.img_new);
                holder.titleView = convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The badge visibility is set on both branches because recycled rows keep the previous
            // row's state.
            if (MoreGameActivity.this.gameList.get(position).get("newFlag").equals("1")) {
                holder.newBadge.setImageDrawable(new BitmapDrawable((String) MoreGameActivity.this.gameList.get(position).get("img_new")));
                holder.newBadge.setVisibility(View.VISIBLE);
            } else
            {
                holder.newBadge.setVisibility(View.GONE);
            }
            // Both icons are decoded from files on every bind; nothing is cached between calls.
            holder.iconView.setImageDrawable(new BitmapDrawable((String) MoreGameActivity.this.gameList.get(position).get("img")));

            holder.titleView.setText((String) MoreGameActivity.this.gameList.get(position).get("title"));

            return convertView;
        }
    }
}
