/*
 * Talks to the feed backend for the SDK's model layer: app configuration, channel lists, feed
 * pages, news lists and log or notice reports. Each OkHttp method builds a fresh client with the
 * BackendRedirect interceptor and the timeout held by ZMTUserDAO. It posts a JSON body built by a
 * helper inherited from ZMTBaseModelImpl, parses the reply with Gson and treats only an envelope
 * code of 200 as success. The outcome goes to a ZMTNetResponseListener on OkHttp's worker thread.
 * Log and notice methods also record each outcome in the local database through DbUtil. The two
 * notice methods instead make a blocking HttpURLConnection GET on the caller's thread.
 */
package com.obmevia.zmtfeeds.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obmevia.zmtfeeds.api.ZMTNFAdInfo;
import com.obmevia.zmtfeeds.api.ZMTNFChannelInfo;
import com.obmevia.zmtfeeds.api.ZMTNFImageInfo;
import com.obmevia.zmtfeeds.api.ZMTNFNews;
import com.obmevia.zmtfeeds.api.ZMTNFNewsInfo;
import com.obmevia.zmtfeeds.api.ZMTNFNewsType;
import com.obmevia.zmtfeeds.api.ZMTNFVideoInfo;
import com.obmevia.zmtfeeds.dao.ActionsEntity;
import com.obmevia.zmtfeeds.model.request.ZMTImageItemBean;
import com.obmevia.zmtfeeds.model.request.ZMTVideoItemBean;
import com.obmevia.zmtfeeds.util.CodeUtil;
import com.obmevia.zmtfeeds.util.DbUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.http.BackendRedirect;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds no fields, so every method works only from its arguments, the ZMTUserDAO settings and the
 * base-class body builders, and calls share no state beyond what those DAOs and DbUtil keep.
 */
public class ZMTFeedsModelImpl extends ZMTBaseModelImpl implements ZMTFeedsModel {

    /**
     * Posts the common config body to the config endpoint and hands the parsed ZMTAppConfigInfo to
     * the listener when its envelope code is 200, otherwise the envelope code and message, or -1
     * with a fixed message on transport or parse errors.
     */
    @Override
    public void netAppConfig(final Context context, final ZMTNetResponseListener<ZMTAppConfigInfo> listListener) {
        // Builds its own ZMTUserDAO with the constructor, where most later methods use
        // ZMTUserDAO.getInstance; here only the timeout is read from it.
        ZMTUserDAO zmtUserDAO = new ZMTUserDAO(context);
        OkHttpClient client = new OkHttpClient();
        // The same timeout value, in seconds, bounds connect, read and write separately, so a
        // value of 15 allows up to 15 s for each phase rather than 15 s in total.
        client = client.newBuilder().addInterceptor(new BackendRedirect())
                .connectTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .readTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .writeTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // The config request uses getConfigCommonBody, while the channel list uses getCommonBody;
        // both are base-class helpers that read from the context.
        String json = getConfigCommonBody(context);

        RequestBody body = RequestBody.create(mediaType, json);
        // Every request in this class carries the SDK-Version header taken from
        // getVersion(context), and every one is a POST even when only a common body is sent.
        Request request = new Request.Builder()
                .addHeader("SDK-Version", getVersion(context))
                .url("http://api.example/zmtfeeds/v1/app/config")
                .post(body)
                .build();

        // enqueue returns at once; the callbacks below run later on an OkHttp dispatcher thread,
        // so listeners must not touch UI objects directly.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only transport-level failures such as timeouts or refused connections arrive
                // here. With a null listener the error is neither reported nor logged, because the
                // log call sits inside the null check.
                if (listListener != null) {
                    listListener.onFailure(-1, "网络请求失败,请重试!");
                    Log.e("ZMTFeedsSdk", "初始化错误: " + "0" + " - " + e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // string() reads the whole body into memory and closes it, so the body can be
                    // consumed only once per response.
                    String content = response.body().string();
                    Gson gson = new Gson();
                    // Gson returns null for an empty body, so the following getBaseResponse call
                    // throws and control reaches the catch, which reports -1.
                    ZMTAppConfigInfo appConfigInfo = gson.fromJson(content, new TypeToken<ZMTAppConfigInfo>() {
                    }.getType());
                    ZMTBaseResponseInfo baseResponseInfo = appConfigInfo.getBaseResponse();
                    // Success is judged only by the code inside the JSON envelope; the HTTP status
                    // line is not checked, so a non-200 HTTP reply with a 200 envelope still
                    // counts as success.
                    if (baseResponseInfo.getCode() == 200) {
                        if (listListener != null) {
                            listListener.onSuccess(appConfigInfo);
                        }
                    } else {
                        if (listListener != null) {
                            listListener.onFailure(baseResponseInfo.getCode(), baseResponseInfo.getMsg());
                        }
                        // The error is logged whether or not a listener exists, unlike the
                        // transport failure path above.
                        Log.e("ZMTFeedsSdk", "初始化错误: " + baseResponseInfo.getCode() + " - " + baseResponseInfo.getMsg());
                    }
                } catch (Exception e) {
                    // Any exception inside the try lands here, including one thrown by the
                    // listener's own onSuccess, so a listener that throws from onSuccess will also
                    // receive onFailure(-1, ...).
                    if (listListener != null) {
                        listListener.onFailure(-1, "网络请求失败,请重试!");
                    }
                    Log.e("ZMTFeedsSdk", "初始化错误: " + "0" + " - " + e.getMessage());
                }
            }
        });
    }


    /**
     * Follows the same request and parse sequence as netAppConfig against the channel list
     * endpoint and delivers a ZMTCatListInfo.
     */
    @Override
    public void netCatList(final Context context, final ZMTNetResponseListener<ZMTCatListInfo> listListener) {
        ZMTUserDAO zmtUserDAO = new ZMTUserDAO(context);
        OkHttpClient client = new OkHttpClient();
        client = client.newBuilder().addInterceptor(new BackendRedirect())
                .connectTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .readTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .writeTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        String json = getCommonBody(context);

        RequestBody body = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .addHeader("SDK-Version", getVersion(context))
                .url("http://api.example/zmtfeeds/v1/cat/list")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Logging and reporting both depend on a listener being present; without one a
                // failure leaves no trace.
                if (listListener != null) {
                    Log.e("ZMTFeedsSdk", "获取频道列表失败：" + e.getMessage());
                    listListener.onFailure(-1, "网络请求失败,请重试!");
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String content = response.body().string();
                    Gson gson = new Gson();
                    ZMTCatListInfo catListInfo = gson.fromJson(content, new TypeToken<ZMTCatListInfo>() {
                    }.getType());
                    ZMTBaseResponseInfo baseResponseInfo = catListInfo.getBaseResponse();
                    if (baseResponseInfo.getCode() == 200) {
                        Log.i("ZMTFeedsSdk", "获取频道列表成功：" + baseResponseInfo.getCode());
                        if (listListener != null) {
                            listListener.onSuccess(catListInfo);
                        }
                    } else {
                        if (listListener != null) {
                            Log.e("ZMTFeedsSdk", "获取频道列表失败：" + baseResponseInfo.getCode() + "-" + baseResponseInfo.getMsg());
                            listListener.onFailure(baseResponseInfo.getCode(), baseResponseInfo.getMsg());
                        }
                    }

                } catch (Exception e) {
                    if (listListener != null) {
                        Log.e("ZMTFeedsSdk", "获取频道列表失败：" + e.getMessage());
                        // Parse errors report -1 with a different message from transport failures,
                        // so callers can tell the two apart only by the message text, not by the
                        // code.
                        listListener.onFailure(-1, "系统异常，请稍后再试。");
                    }
                }
            }
        });
    }


    /**
     * Delivers one page of feed items either from the local cache or from the network. is_cache
     * chooses the cache when it holds data, pageSize and page_index select the page, and only the
     * first entry of cat_id keys the cache.
     */
    @Override
    public void netDataList(final Context context, boolean is_cache, int pageSize, int page_index, ArrayList<String> cat_id, final ZMTNetResponseListener<ArrayList<ZMTDataListItemInfo>> listListener) {
        try{
            // ZMTDataDAO is a shared singleton, so the cache read here sees entries stored by any
            // other caller in the process.
            final ZMTDataDAO dao = ZMTDataDAO.getInstance(context);
            // The cache key is a fixed string with the first category id appended directly, so id
            // "12" reads the key ending in "list12". An empty cat_id makes get(0) throw, and the
            // outer catch then reports -1.
            String jsonCache = dao.getObject("http://feed.obmevia123.com/zmtfeeds/v1/data/list" + cat_id.get(0));
            // Falls through to the network when is_cache is false or CodeUtil.isEmpty reports the
            // cached string empty; a cached empty list still counts as data here.
            if (is_cache && !CodeUtil.isEmpty(jsonCache)) {
                Gson gson = new Gson();
                ArrayList<ZMTDataListItemInfo> zmtDataListItemInfoArrayList = gson.fromJson(jsonCache, new TypeToken<ArrayList<ZMTDataListItemInfo>>() {
                }.getType());
                // The cached path calls the listener synchronously on the caller's thread, whereas
                // the network path below calls it later from an OkHttp thread.
                listListener.onSuccess(zmtDataListItemInfoArrayList);
            } else {
                ZMTUserDAO zmtUserDAO = ZMTUserDAO.getInstance(context);
                OkHttpClient client = new OkHttpClient();
                client = client.newBuilder().addInterceptor(new BackendRedirect())
                        .connectTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                        .readTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                        .writeTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                        .build();
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                // Note the argument order of getAdCommonBody: page index comes before page size,
                // the reverse of this method's own parameters.
                String json = getAdCommonBody(context, page_index, pageSize, cat_id);
                RequestBody body = RequestBody.create(mediaType, json);
                Request request = new Request.Builder()
                        .addHeader("SDK-Version", getVersion(context))
                        .url("http://api.example/zmtfeeds/v1/data/list")
                        .post(body)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (listListener != null) {
                            listListener.onFailure(-1, "网络请求失败,请重试!");
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // A new DbUtil per response is used only to record ad items seen in
                            // this page.
                            DbUtil dbUtil = new DbUtil();
                            String content = response.body().string();
                            Gson gson = new Gson();
                            ZMTDataListInfo zmtDataListInfo = gson.fromJson(content, new TypeToken<ZMTDataListInfo>() {
                            }.getType());
                            ZMTBaseResponseInfo baseResponseInfo = zmtDataListInfo.getBaseResponse();
                            if (baseResponseInfo.getCode() == 200) {
                                // A missing items array becomes an empty list, so the loop and
                                // onSuccess never see null and a 200 reply with no items yields an
                                // empty result.
                                if (zmtDataListInfo.getItems() == null) {
                                    zmtDataListInfo.setItems(new ArrayList<ZMTDataListItemInfo>());
                                }
                                Log.d("ZMTFeedsSdk", "获取信息流 zmtDataListInfo.getItems()：" + zmtDataListInfo.getItems());

                                for (int i = 0; i < zmtDataListInfo.getItems().size(); i++) {
                                    ZMTDataListItemInfo itemBean = zmtDataListInfo.getItems().get(i);
                                    Log.d("ZMTFeedsSdk", "获取信息流 zmtDataListItemInfo.getData()：" + itemBean.getData());
                                    // Each item receives the request id from the response
                                    // envelope, so all items of one page share the same id.
                                    itemBean.setRequestId(zmtDataListInfo.getRequestId());
                                    // Dispatch is an exact, case-sensitive string match on the
                                    // item type. A null type throws, which drops the whole page
                                    // into the catch. Items of any other type keep only their raw
                                    // data and are still returned.
                                    if (itemBean.getType().equals("video")) {
                                        itemBean.setZmtVideoItemBean(new Gson().fromJson(itemBean.getData(), new TypeToken<ZMTVideoItemBean>() {
                                        }.getType()));
                                    } else if (itemBean.getType().equals("image")) {
                                        itemBean.setZMTImageItemBean(new Gson().fromJson(itemBean.getData(), new TypeToken<ZMTImageItemBean>() {
                                        }.getType()));
                                    } else if (itemBean.getType().equals("news") || itemBean.getType().equals("ad")) {
                                        ZMTItemBean zmtItemBean = new Gson().fromJson(itemBean.getData(), new TypeToken<ZMTItemBean>() {
                                        }.getType());
                                        itemBean.setZmtItemBean(zmtItemBean);
                                        if (itemBean.getType().equals("ad")) {
                                            // Ad rows are written as items are processed, so if a
                                            // later item fails to parse, earlier inserts stay in
                                            // the database while the listener receives onFailure.
                                            dbUtil.insertShowAd(context, zmtDataListInfo.getRequestId(), zmtItemBean);
                                        }
                                    }
                                }
                                Log.i("ZMTFeedsSdk", "获取信息流成功：" + baseResponseInfo.getCode());
                                if (listListener != null) {
                                    // Returns the same list that was parsed, with the typed beans
                                    // now attached to its items.
                                    listListener.onSuccess(zmtDataListInfo.getItems());
                                }

                            } else {
                                if (listListener != null) {
                                    Log.e("ZMTFeedsSdk", "获取信息流失败：" + baseResponseInfo.getMsg());
                                    listListener.onFailure(baseResponseInfo.getCode(), baseResponseInfo.getMsg());
                                }
                            }

                        } catch (Exception e) {
                            // The exception is logged at debug level first, and again at error
                            // level only when there is a listener to notify.
                            Log.d("ZMTFeedsSdk", "获取信息流解析失败：" + e);
                            if (listListener != null) {
                                Log.e("ZMTFeedsSdk", "获取信息流解析失败：" + e.getMessage());
                                listListener.onFailure(-1, "网络请求失败,请重试!");
                            }
                        }
                    }
                });
            }
        }catch (Exception e){
            // Covers only the synchronous part: cache lookup, cache parsing and request building.
            // Exceptions in the network callbacks are handled by their own try blocks.
            if (listListener != null) {
                listListener.onFailure(-1, "网络请求失败,请重试!");
            }
        }


    }

    /**
     * Posts the general log body to the log endpoint with type=general and, on an envelope code of
     * 200, passes the envelope message string to the listener.
     */
    @Override
    public void netGeneralLogReturn(Context context, final ZMTNetResponseListener<String> listListener) {
        ZMTUserDAO zmtUserDAO = ZMTUserDAO.getInstance(context);
        OkHttpClient client = new OkHttpClient();
        client = client.newBuilder().addInterceptor(new BackendRedirect())
                .connectTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .readTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .writeTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        String json = getGeneralLogBody(context);

        RequestBody body = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .addHeader("SDK-Version", getVersion(context))
                .url("http://api.example/zmtfeeds/v1/log/return?type=general")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listListener != null) {
                    listListener.onFailure(-1, "网络请求失败,请重试!");
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String content = response.body().string();
                    Gson gson = new Gson();
                    // The reply is parsed as ZMTDataListInfo only to reach its base response; no
                    // items are read.
                    ZMTDataListInfo zmtDataListInfo = gson.fromJson(content, new TypeToken<ZMTDataListInfo>() {
                    }.getType());
                    ZMTBaseResponseInfo baseResponseInfo = zmtDataListInfo.getBaseResponse();
                    if (baseResponseInfo.getCode() == 200) {
                        if (listListener != null) {
                            listListener.onSuccess(baseResponseInfo.getMsg());
                        }
                    } else {
                        if (listListener != null) {
                            listListener.onFailure(baseResponseInfo.getCode(), baseResponseInfo.getMsg());
                        }
                    }
                } catch (Exception e) {
                    if (listListener != null) {
                        listListener.onFailure(-1, "网络请求失败,请重试!");
                    }
                }
            }
        });
    }

    /**
     * Uploads the given pending action entities to the log endpoint with type=particular and
     * records the outcome for those same entities through DbUtil.resetLogDb.
     */
    @Override
    public void netLogReturn(final Context context, final ArrayList<ActionsEntity> actionsWaiteEntities, final ZMTNetResponseListener<String> listListener) {
        ZMTUserDAO zmtUserDAO = ZMTUserDAO.getInstance(context);
        OkHttpClient client = new OkHttpClient();
        client = client.newBuilder().addInterceptor(new BackendRedirect())
                .connectTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .readTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .writeTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .build();
        // Declared final so the anonymous callback can use the same DbUtil after this method has
        // returned.
        final DbUtil dbUtil = new DbUtil();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        String json = getLogCommonBody(context, actionsWaiteEntities);
        Log.d("ZMTFeedsSdk", "content = " + json);
        // When the body is reported empty the method returns without sending and without calling
        // the listener, so callers must not wait for a callback in that case.
        if (CodeUtil.isEmpty(json)) {
            return;
        }
        RequestBody body = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .addHeader("SDK-Version", getVersion(context))
                .url("http://api.example/zmtfeeds/v1/log/return?type=particular")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure marks the whole batch by passing 401 to resetLogDb before
                // the listener is told -1.
                dbUtil.resetLogDb(context, actionsWaiteEntities, 401);
                if (listListener != null) {
                    listListener.onFailure(-1, "网络请求失败,请重试!");
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String content = response.body().string();
                    Gson gson = new Gson();
                    ZMTDataListInfo zmtDataListInfo = gson.fromJson(content, new TypeToken<ZMTDataListInfo>() {
                    }.getType());
                    ZMTBaseResponseInfo baseResponseInfo = zmtDataListInfo.getBaseResponse();
                    if (baseResponseInfo.getCode() == 200) {
                        // Both envelope outcomes pass the server's code to resetLogDb for the same
                        // entity list; the branches differ only in which listener method is
                        // called.
                        dbUtil.resetLogDb(context, actionsWaiteEntities, baseResponseInfo.getCode());
                        if (listListener != null) {
                            listListener.onSuccess(baseResponseInfo.getMsg());
                        }
                    } else {
                        dbUtil.resetLogDb(context, actionsWaiteEntities, baseResponseInfo.getCode());
                        if (listListener != null) {
                            listListener.onFailure(baseResponseInfo.getCode(), baseResponseInfo.getMsg());
                        }
                    }
                } catch (Exception e) {
                    // A parse failure skips resetLogDb, so this method leaves the entities' stored
                    // state unchanged in that case.
                    if (listListener != null) {
                        listListener.onFailure(-1, "网络请求失败,请重试!");
                    }
                }
            }
        });
    }

    /**
     * Requests a feed page for one channel and converts each item into a public ZMTNFNews carrying
     * exactly one typed info object and its matching news type value.
     */
    @Override
    public void netNewsList(final Context context, int page_size, int page_index, ZMTNFChannelInfo channel, final ZMTNetResponseListener<ArrayList<ZMTNFNews>> listListener) {
        try {
            ZMTUserDAO zmtUserDAO = ZMTUserDAO.getInstance(context);
            OkHttpClient client = new OkHttpClient();
            client = client.newBuilder().addInterceptor(new BackendRedirect())
                    .connectTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                    .readTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                    .writeTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                    .build();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            // The request body expects a category list, so the single channel id is wrapped in a
            // one-element list; a null channel throws here and the outer catch reports -1.
            ArrayList<String> cat = new ArrayList<String>();
            cat.add(channel.getChannelID());
            // Uses the same data list endpoint and body builder as netDataList, but this path
            // never reads or writes the cache.
            String json = getAdCommonBody(context, page_index, page_size, cat);
            RequestBody body = RequestBody.create(mediaType, json);
            Request request = new Request.Builder()
                    .addHeader("SDK-Version", getVersion(context))
                    .url("http://api.example/zmtfeeds/v1/data/list")
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (listListener != null) {
                        listListener.onFailure(-1, "网络请求失败，请重试！");
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String content = response.body().string();
                        Gson gson = new Gson();
                        ZMTDataListInfo zmtDataListInfo = gson.fromJson(content, new TypeToken<ZMTDataListInfo>() {
                        }.getType());
                        ZMTBaseResponseInfo baseResponseInfo = zmtDataListInfo.getBaseResponse();
                        if (baseResponseInfo.getCode() == 200) {
                            if (zmtDataListInfo.getItems() == null) {
                                zmtDataListInfo.setItems(new ArrayList<ZMTDataListItemInfo>());
                            }
                            Log.d("ZMTFeedsSdk", "获取新闻列表 zmtDataListInfo.getItems()：" + zmtDataListInfo.getItems());
                            ArrayList<ZMTNFNews> newsArrayList = new ArrayList<ZMTNFNews>();
                            if (zmtDataListInfo.getItems() != null) {
                                for (int i = 0; i < zmtDataListInfo.getItems().size(); i++) {
                                    ZMTDataListItemInfo itemBean = zmtDataListInfo.getItems().get(i);
                                    // Null entries in the items array are skipped instead of
                                    // failing the page.
                                    if (itemBean != null) {
                                        Log.d("ZMTFeedsSdk", "获取新闻列表 zmtDataListItemInfo.getData()：" + itemBean.getData());
                                        // An entry is added to the result only when its type is
                                        // one of the four handled below and its payload parses to
                                        // non-null, so three items with one unknown type yield two
                                        // results.
                                        ZMTNFNews new_tmp = new ZMTNFNews();
                                        // A null type string throws, which sends the whole
                                        // response to the catch and reports -1.
                                        if (itemBean.getType().equals("news")) {
                                            ZMTItemBean zmtItemBean = new Gson().fromJson(itemBean.getData(), new TypeToken<ZMTItemBean>() {
                                            }.getType());
                                            if (zmtItemBean != null) {
                                                ZMTNFNewsInfo zmtNewInfo = new ZMTNFNewsInfo();
                                                ArrayList<String> tags = new ArrayList<String>();
                                                // Tag labels are copied in order; a null tag list
                                                // gives an empty tags list rather than null.
                                                if (itemBean.getTags() != null) {
                                                    for (int k = 0; k < itemBean.getTags().size(); k++) {
                                                        tags.add(itemBean.getTags().get(k).getLabel());
                                                    }
                                                }
                                                zmtNewInfo.setTags(tags);
                                                zmtNewInfo.setViewCount(itemBean.getViewCounts());
                                                zmtNewInfo.setCommentCount(itemBean.getCommentCounts());
                                                zmtNewInfo.setUpdateTime(zmtItemBean.getUpdateTime());
                                                zmtNewInfo.setId(zmtItemBean.getId());
                                                zmtNewInfo.setTitle(zmtItemBean.getTitle());
                                                zmtNewInfo.setDetailUrl(zmtItemBean.getDetailUrl());
                                                zmtNewInfo.setSource(zmtItemBean.getSource());
                                                zmtNewInfo.setImages(zmtItemBean.getImages());
                                                // The request id is taken from the item as parsed;
                                                // this method does not copy the envelope request id
                                                // onto items as netDataList does.
                                                zmtNewInfo.setRequestId(itemBean.getRequestId());
                                                new_tmp.setZmtnfNewInfo(zmtNewInfo);
                                                new_tmp.setNewsType(ZMTNFNewsType.ZMTNFNewsType_News.value());
                                                newsArrayList.add(new_tmp);
                                            }
                                        } else if (itemBean.getType().equals("ad")) {
                                            // Ad payloads are parsed straight into the public
                                            // ZMTNFAdInfo, and no showing record is written here,
                                            // unlike netDataList.
                                            ZMTNFAdInfo ad = new Gson().fromJson(itemBean.getData(), new TypeToken<ZMTNFAdInfo>() {
                                            }.getType());
                                            if (ad != null) {
                                                ad.setRequestId(itemBean.getRequestId());
                                                new_tmp.setZmtnfAdInfo(ad);
                                                new_tmp.setNewsType(ZMTNFNewsType.ZMTNFNewsType_Ad.value());
                                                newsArrayList.add(new_tmp);
                                            }
                                        } else if (itemBean.getType().equals("image")) {
                                            ZMTImageItemBean image = new Gson().fromJson(itemBean.getData(), new TypeToken<ZMTImageItemBean>() {
                                            }.getType());
                                            if (image != null) {
                                                ZMTNFImageInfo zmtNewInfo = new ZMTNFImageInfo();
                                                ArrayList<String> tags = new ArrayList<String>();
                                                if (itemBean.getTags() != null) {
                                                    for (int k = 0; k < itemBean.getTags().size(); k++) {
                                                        tags.add(itemBean.getTags().get(k).getLabel());
                                                    }
                                                }
                                                zmtNewInfo.setTags(tags);
                                                zmtNewInfo.setViewCount(itemBean.getViewCounts());
                                                zmtNewInfo.setCommentCount(itemBean.getCommentCounts());
                                                zmtNewInfo.setUpdateTime(image.getUpdateTime());
                                                zmtNewInfo.setId(image.getId());
                                                zmtNewInfo.setTitle(image.getTitle());
                                                zmtNewInfo.setDetailUrl(image.getDetailUrl());
                                                // getSource() is dereferenced without a null check,
                                                // so an image payload without a source throws and
                                                // fails the whole page.
                                                zmtNewInfo.setSource(image.getSource().getName());
                                                zmtNewInfo.setColImageCount(image.getColImageCount());
                                                ArrayList<String> imageList = new ArrayList<String>();
                                                if (image.getImageList() != null) {
                                                    for (int k = 0; k < image.getImageList().size(); k++) {
                                                        String url = image.getImageList().get(k).getImageUrl();
                                                        // Relative image paths get the image-set prefix from
                                                        // ZMTUserDAO and are then trimmed, so prefix "P"
                                                        // plus "a.jpg" gives "Pa.jpg". Paths already
                                                        // starting with "http" are kept untrimmed, and a
                                                        // null path throws.
                                                        if (!url.startsWith("http")) {
                                                            url = ZMTUserDAO.getInstance(context).getImageURLPrefixOfImageSet() + url;
                                                            url = url.trim();
                                                        }
                                                        imageList.add(url);
                                                    }
                                                }
                                                zmtNewInfo.setImageList(imageList);
                                                ArrayList<String> smallImageList = new ArrayList<String>();
                                                if (image.getSmallImageList() != null) {
                                                    for (int k = 0; k < image.getSmallImageList().size(); k++) {
                                                        String url = image.getSmallImageList().get(k).getImageUrl();
                                                        // Small images follow the same prefix rule and the
                                                        // same image-set prefix as the full-size list.
                                                        if (!url.startsWith("http")) {
                                                            url = ZMTUserDAO.getInstance(context).getImageURLPrefixOfImageSet() + url;
                                                            url = url.trim();
                                                        }
                                                        smallImageList.add(url);
                                                    }
                                                }
                                                zmtNewInfo.setSmallImageList(smallImageList);
                                                zmtNewInfo.setRequestId(itemBean.getRequestId());
                                                new_tmp.setZmtnfImageInfo(zmtNewInfo);
                                                new_tmp.setNewsType(ZMTNFNewsType.ZMTNFNewsType_Image.value());
                                                newsArrayList.add(new_tmp);
                                            }
                                        } else if (itemBean.getType().equals("video")) {
                                            ZMTVideoItemBean video = new Gson().fromJson(itemBean.getData(), new TypeToken<ZMTVideoItemBean>() {
                                            }.getType());
                                            if (video != null) {
                                                ZMTNFVideoInfo zmtnfVideoInfo = new ZMTNFVideoInfo();
                                                ArrayList<String> tags = new ArrayList<String>();
                                                if (itemBean.getTags() != null) {
                                                    for (int k = 0; k < itemBean.getTags().size(); k++) {
                                                        tags.add(itemBean.getTags().get(k).getLabel());
                                                    }
                                                }
                                                zmtnfVideoInfo.setTags(tags);
                                                zmtnfVideoInfo.setViewCount(itemBean.getViewCounts());
                                                zmtnfVideoInfo.setCommentCount(itemBean.getCommentCounts());
                                                zmtnfVideoInfo.setUpdateTime(video.getUpdateTime());
                                                zmtnfVideoInfo.setId(video.getId());
                                                zmtnfVideoInfo.setTitle(video.getTitle());
                                                zmtnfVideoInfo.setDetailUrl(video.getDetailUrl());
                                                // As with images, a missing source object throws and
                                                // fails the whole page.
                                                zmtnfVideoInfo.setSource(video.getSource().getName());
                                                zmtnfVideoInfo.setDuration(video.duration);
                                                // The thumbnail is trimmed before the "http" check,
                                                // unlike image paths, and relative thumbnails take
                                                // the video prefix instead of the image-set prefix.
                                                String url = video.thumbUrl.trim();
                                                if (!url.startsWith("http")) {
                                                    url = ZMTUserDAO.getInstance(context).getImageURLPrefixOfVideo() + url;
                                                    url = url.trim();
                                                }
                                                zmtnfVideoInfo.setThumbUrl(url);
                                                // The playback URL is passed on unchanged, with no
                                                // prefixing or trimming.
                                                zmtnfVideoInfo.setUrl(video.url);
                                                zmtnfVideoInfo.setRequestId(itemBean.getRequestId());
                                                new_tmp.setZmtnfVideoInfo(zmtnfVideoInfo);
                                                new_tmp.setNewsType(ZMTNFNewsType.ZMTNFNewsType_Video.value());
                                                newsArrayList.add(new_tmp);
                                            }
                                        }
                                    }
                                }
                            }
                            Log.i("ZMTFeedsSdk", "获取信息流成功：" + baseResponseInfo.getCode());
                            if (listListener != null) {
                                listListener.onSuccess(newsArrayList);
                            }
                        } else if (baseResponseInfo.getCode() == 599) {
                            if (listListener != null) {
                                listListener.onSuccess(new ArrayList<ZMTNFNews>());
                            }
                        } else {
                            if (listListener != null) {
                                Log.e("ZMTFeedsSdk", "获取信息流失败：" + baseResponseInfo.getCode() + "-" + baseResponseInfo.getMsg());
                                listListener.onFailure(baseResponseInfo.getCode(), baseResponseInfo.getMsg());
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ZMTFeedsSdk", "获取信息流解析失败：" + e);
                        if (listListener != null) {
                            Log.e("ZMTFeedsSdk", "获取信息流解析失败：" + e.getMessage());
                            listListener.onFailure(-1, "网络请求失败,请重试!");
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Reached only for failures while building or enqueueing the request, such as a null
            // channel; callback errors are handled inside the callback.
            if (listListener != null) {
                listListener.onFailure(-1, "网络请求失败,请重试!");
            }
        }
    }

    /**
     * Posts a log body built from one ad and a video duration to the type=particular log endpoint
     * and reports the envelope result; unlike netLogReturn, it records nothing in the database.
     */
    @Override
    public void netNewsLogReturn(final Context context, ZMTNFAdInfo ad, int videoDuration, final ZMTNetResponseListener<String> listListener) {
        ZMTUserDAO zmtUserDAO = ZMTUserDAO.getInstance(context);
        OkHttpClient client = new OkHttpClient();
        client = client.newBuilder().addInterceptor(new BackendRedirect())
                .connectTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .readTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .writeTimeout(zmtUserDAO.getTimeoutInterval(), TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        String json = getLogNewsBody(context, ad, videoDuration);
        Log.d("ZMTFeedsSdk", "content = " + json);
        // Returns silently when the body is reported empty, so the listener may never be called.
        if (CodeUtil.isEmpty(json)) {
            return;
        }
        RequestBody body = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .addHeader("SDK-Version", getVersion(context))
                .url("http://api.example/zmtfeeds/v1/log/return?type=particular")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listListener != null) {
                    listListener.onFailure(-1, "网络请求失败,请重试!");
                }

            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String content = response.body().string();
                    Gson gson = new Gson();
                    ZMTDataListInfo zmtDataListInfo = gson.fromJson(content, new TypeToken<ZMTDataListInfo>() {
                    }.getType());
                    ZMTBaseResponseInfo baseResponseInfo = zmtDataListInfo.getBaseResponse();
                    if (baseResponseInfo.getCode() == 200) {
                        if (listListener != null) {
                            listListener.onSuccess(baseResponseInfo.getMsg());
                        }
                    } else {
                        if (listListener != null) {
                            listListener.onFailure(baseResponseInfo.getCode(), baseResponseInfo.getMsg());
                        }
                    }
                } catch (Exception e) {
                    if (listListener != null) {
                        listListener.onFailure(-1, "网络请求失败,请重试!");
                    }

                }
            }
        });
    }

    /**
     * Sends a blocking GET to the given URL on the calling thread and reports the HTTP status
     * through onSuccess; the listener receives no onFailure call from this method.
     */
    @Override
    public void netPostWinNoticeUrlNews(final Context context, String win_Notice_Url, final ZMTNetResponseListener<Integer> listener) {
        ZMTUserDAO zmtUserDAO = ZMTUserDAO.getInstance(context);
        // Declared outside the try so the finally block can disconnect even when connect or
        // reading the status throws.
        HttpURLConnection huc = null;
        try {
            URL url = new URL(win_Notice_Url);
            huc = (HttpURLConnection) url.openConnection();
            // The stored timeout is in seconds and HttpURLConnection expects milliseconds, so 10
            // becomes 10000.
            huc.setConnectTimeout(zmtUserDAO.getTimeoutInterval() * 1000);
            huc.setReadTimeout(zmtUserDAO.getTimeoutInterval() * 1000);
            huc.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx status is reported as it is instead of the
            // status of the target page.
            huc.setInstanceFollowRedirects(false);
            huc.setRequestProperty("Content-Type", "application/x-protobuf");
            huc.connect();

            // Statuses from 200 to 399 and from 400 to 599 both go to onSuccess with the raw code;
            // any status outside these ranges, such as 1xx, produces no callback at all.
            if (huc.getResponseCode() >= 200 && huc.getResponseCode() < 400) {
                if (listener != null) {
                    listener.onSuccess(huc.getResponseCode());
                }
            }
            if (huc.getResponseCode() >= 400 && huc.getResponseCode() < 600) {
                if (listener != null) {
                    listener.onSuccess(huc.getResponseCode());
                }
            }

        } catch (Exception e) {
            // Malformed URLs, timeouts and I/O errors are reported as onSuccess(-1), so listeners
            // must inspect the integer to tell failure from success.
            if (listener != null) {
                listener.onSuccess(-1);
            }
        } finally {
            // Errors while disconnecting are swallowed so they cannot replace the result already
            // delivered.
            try {
                if (huc != null)
                    huc.disconnect();
            } catch (Exception Ex) {
            }
        }
    }


    /**
     * Works like netPostWinNoticeUrlNews, but also records each outcome through the supplied
     * DbUtil.resetWinDb, keyed by the URL, ad id and request id.
     */
    @Override
    public void netPostWinNoticeUrlOther(final Context context, String win_Notice_Url, String adId, String requestId, DbUtil dbUtil, final ZMTNetResponseListener<Integer> listener) {
        ZMTUserDAO zmtUserDAO = ZMTUserDAO.getInstance(context);
        HttpURLConnection huc = null;
        try {
            URL url = new URL(win_Notice_Url);
            huc = (HttpURLConnection) url.openConnection();
            huc.setConnectTimeout(zmtUserDAO.getTimeoutInterval() * 1000);
            huc.setReadTimeout(zmtUserDAO.getTimeoutInterval() * 1000);
            huc.setRequestMethod("GET");
            huc.setInstanceFollowRedirects(false);
            huc.setRequestProperty("Content-Type", "application/x-protobuf");
            huc.connect();

            if (huc.getResponseCode() >= 200 && huc.getResponseCode() < 400) {
                // The database row is updated before the listener runs, so a listener that throws
                // cannot prevent the record from being written.
                dbUtil.resetWinDb(context, win_Notice_Url, adId, requestId, huc.getResponseCode());
                if (listener != null) {
                    listener.onSuccess(huc.getResponseCode());
                }
            }
            if (huc.getResponseCode() >= 400 && huc.getResponseCode() < 600) {
                dbUtil.resetWinDb(context, win_Notice_Url, adId, requestId, huc.getResponseCode());
                if (listener != null) {
                    listener.onSuccess(huc.getResponseCode());
                }
            }

        } catch (Exception e) {
            // Any exception is recorded and reported as 401 here, whereas the news variant reports
            // -1, so the two methods' listeners see different failure values.
            dbUtil.resetWinDb(context, win_Notice_Url, adId, requestId, 401);
            if (listener != null) {
                listener.onSuccess(401);
            }
        } finally {
            // As in the news variant, the connection is released whether or not the request
            // succeeded, and disconnect errors are ignored.
            try {
                if (huc != null)
                    huc.disconnect();
            } catch (Exception Ex) {
            }
        }
    }
}
