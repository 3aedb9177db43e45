/*
 * Runs one-time data migrations between app versions and supplies the Realm schema migration. Each
 * version step pairs a needsMigrationForVxxx check with a migrateForVxxx call. The check returns
 * false once that version's SharedPreferences flag is set. The migrate call rewrites local data
 * and reports through a DBMigrationCallback. The V2.2.0, V2.17.5 and V2.18.1 steps run
 * synchronously and set their flag before calling back. The V2.6.0 and V2.35.0 steps upload to the
 * server and finish inside API response lambdas. Because the instance is a singleton, mCallback
 * and mContext are shared, so a later migrate call replaces the callback that a pending V2.6.0
 * upload reports to.
 */
package jp.co.obroto.hwsearch.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.ArrayList;
import java.util.Date;

import jp.co.obroto.hwsearch.BeforeV220.KeepListHelper;
import jp.co.obroto.hwsearch.BeforeV220.SavedSearchContent;
import jp.co.obroto.hwsearch.Interfaces.DBMigrationCallback;
import jp.co.obroto.hwsearch.data.SharedPreferencesKeyType;
import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.model.FavoriteJob;
import jp.co.obroto.hwsearch.model.FavoriteQuery;
import jp.co.obroto.hwsearch.model.History;
import jp.co.obroto.hwsearch.model.Profile;
import jp.co.obroto.hwsearch.model.TokenAuthApiResult;
import jp.co.obroto.hwsearch.model.TokenAuthCreateKeepListApiRequest;
import jp.co.obroto.hwsearch.server.ApiCallback;
import jp.co.obroto.hwsearch.server.ApiCallbackInterface;
import jp.co.obroto.hwsearch.server.Apis;

import org.json.JSONObject;

/**
 * @brief DB マイグレーションの制御クラス
 *
 */
public class DBMigrationManager {
    /**
     * @brief データマイグレーション終了通知用のコールバック
     */
    private DBMigrationCallback mCallback;

    /**
     * @brief シングルトン用インスタンス
     */
    private static DBMigrationManager instance = new DBMigrationManager();
    /**
     * @brief シングルトンインスタンスの取得
     * @return インスタンス
     */
    public static DBMigrationManager getInstance() {
        return instance;
    }
    /**
     * The private constructor keeps the eagerly created static instance as the only one.
     */
    private DBMigrationManager(){}

    /**
     * @brief V2.2.0 用のマイグレーションが必要か否かを判定
     * @param context UI コンテキスト
     * @return マイグレーションが必要な場合には true, 不要な場合には false
     */
    public boolean needsMigrationForV220(Context context) {
        // 事前にマイグレーションが完了していれば不要
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns before the old stores are opened once the flag is set. The default false means
        // an install without the flag falls through to the data check.
        if (sharedPreferences.getBoolean(SharedPreferencesKeyType.MIGRATION_FOR_V220.keyString(), false)) {
            return false;
        }

        // 旧バージョンの保存検索/キープリストに情報が保存されているか否かで判定
        boolean checkSaved = new SavedSearchContent(context).mData.size() > 0;
        // Both helpers are built only to count entries. When both sizes are 0, no migration runs,
        // and this check never writes the flag itself.
        boolean checkKeep = new KeepListHelper(context).getList().size() > 0;

        // いずれかのデータがあればマイグレーションが必要
        return checkSaved || checkKeep;
    }

    /**
     * @brief V2.2.0 のマイグレーション実行
     * @param context UI コンテキスト
     * @param callback データマイグレーション終了通知用のコールバック
     */
    public void migrateForV220(Context context, DBMigrationCallback callback) {
        // callback must be non-null here, because the final notification calls it without a check.
        mCallback = callback;

        // 旧バージョンの保存済み検索の情報を取得し、保存検索条件を保存しているコンポーネントの情報を空にする
        SavedSearchContent savedContent = new SavedSearchContent(context);
        // Walks mData from last to first, so entries are saved in reverse of their stored order.
        // With 3 entries the index goes 2, 1, 0.
        for (int i = savedContent.mData.size() - 1; i >= 0; --i) {
            // 保存検索情報の保存
            FavoriteQuery savedQuery = new FavoriteQuery((JSONObject) savedContent.mData.get(i));
            // Each element is cast to JSONObject and persisted as a FavoriteQuery. This happens
            // before allClearForMigration runs, so the old store is emptied only after all its
            // entries are written.
            savedQuery.save();
        }
        // 旧バージョンの保存検索情報を削除
        savedContent.allClearForMigration(context);

        // 旧バージョンのキープリスト情報を取得し、お気に入りのお仕事情報として保存する
        KeepListHelper keepListHelper = new KeepListHelper(context);
        // The list is read once, and each KeepItem in it is turned into a FavoriteJob below.
        ArrayList<KeepListHelper.KeepItem> items = keepListHelper.getList();
        // Iterates in reverse like the saved-search loop, from index size-1 down to 0.
        for (int i = items.size() - 1; i >= 0; --i) {
            KeepListHelper.KeepItem item = items.get(i);
            FavoriteJob favoriteJob = new FavoriteJob(item);
            // Every item is saved before clearAllForMigration, so the old keep list is removed
            // only after the copy is complete.
            favoriteJob.save();
        }
        // 旧バージョンのキープリスト情報を削除
        keepListHelper.clearAllForMigration(context);

        // マイグレーション完了フラグの保存
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Once this flag is set, needsMigrationForV220 returns false without looking at data.
        // apply() writes the flag in the background.
        sharedPreferences.edit().putBoolean(SharedPreferencesKeyType.MIGRATION_FOR_V220.keyString(), true).apply();

        // マイグレーション完了を通知
        mCallback.didFinishMigrationForV220();
    }

    /**
     * @brief V2.6.0 用のマイグレーションが必要か否かを判定
     * @param context UI コンテキスト
     * @return マイグレーションが必要な場合には true, 不要な場合には false
     */
    public boolean needsMigrationForV260(Context context) {
        // すでにマイグレーション済みの場合にはマイグレーション不要
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean(SharedPreferencesKeyType.MIGRATION_FOR_V260.keyString(), false)) {
            return false;
        }

        // キープリスト情報がない場合にはマイグレーション不要
        return FavoriteJob.getAllFavoriteJobs().size() > 0;
    }

    /**
     * Holds the context of the latest migrateForV260 call.
     * deleteFavoriteJobsInRealmForV260Migration runs later from the response lambda and has no
     * context argument, so it needs this field to write the completion flag.
     */
    private Context mContext;

    /**
     * @brief V2.6.0 のマイグレーション実行
     * @param context UI コンテキスト
     * @param callback データマイグレーション終了通知用のコールバック
     */
    public void migrateForV260(Context context, DBMigrationCallback callback) {
        // Both are kept in fields because the response lambda and the delete step read them after
        // this method has returned.
        mContext = context;
        mCallback = callback;
        // A null context reports failure at once, before any data is read or uploaded, and no flag
        // is saved.
        if (mContext==null) {
            if (mCallback != null) mCallback.didFinishMigrationForV260(false);
            return;
        }

        // ローカルのキープリストを 1 件ずつクラウドにアップロードし、
        // 全件分の API 応答が返ってきた時点でローカルのキープリスト情報を削除する。

        // 現在ローカルに保持しているキープリスト情報の取得
        final ArrayList<FavoriteJob> localFavoriteJobs = new ArrayList<>(FavoriteJob.getAllFavoriteJobs());
        // The expected number of responses. With 3 local jobs, the step ends on the third
        // response: local data is deleted only when all three succeeded.
        final int localFavoriteJobCount = localFavoriteJobs.size();
        // With nothing to upload no response arrives, so the step finishes here.
        if (localFavoriteJobCount == 0) {
            // No jobs are deleted here, but the call still saves the V2.6.0 flag and reports
            // success, so the step counts as done.
            deleteFavoriteJobsInRealmForV260Migration();
            return;
        }
        // API 応答数をカウントするための配列を用意
        final ArrayList<Boolean> apiSuccessCount = new ArrayList<>();
        // このマイグレーションで API から結果が返ってきた場合の処理をここで設定
        apiDelegateV260 = (result, object) -> {
            // A missing response body is replaced by an empty result, so setResult still has an
            // object to record the call outcome on.
            if (object == null) object = new TokenAuthApiResult();
            object.setResult(result);

            // 成功可否の記録
            apiSuccessCount.add(object.taskResult == TaskResult.SUCCESS);

            // キープリスト数以上のカウントが行われたなら、マイグレーションは終了
            // 全件成功した場合のみローカルのキープリスト情報を削除する
            if (apiSuccessCount.size() >= localFavoriteJobCount) {
                // Reached on the response that brings the count to localFavoriteJobCount. Example:
                // with 3 jobs and results true, false, true, the third response finds a false and
                // reports failure. The local jobs stay and the flag remains unset, so
                // needsMigrationForV260 returns true again later.
                if (apiSuccessCount.contains(false)) {
                    if (mCallback != null) mCallback.didFinishMigrationForV260(false);
                } else {
                    // All responses succeeded, so the local jobs are deleted, the flag is saved
                    // and success is reported.
                    deleteFavoriteJobsInRealmForV260Migration();
                }
            }

            // Authentication errors are handed off after the completion check.
            if (object.taskResult != TaskResult.SUCCESS && !object.authValid) {
                // 認証が必要なエラーのパターン
                HwAuthManager.getInstance().handleTokenAuthError(null, object.taskResult);
            }
        };

        // ID Token が事前になければ何もしない
        String idToken = HwAuthManager.getInstance().idToken();
        // Checked after apiDelegateV260 is assigned but before any request. Without a token
        // nothing is uploaded, and failure is reported.
        if (TextUtils.isEmpty(idToken)) {
            if (mCallback != null) mCallback.didFinishMigrationForV260(false);
            return;
        }

        // API 実行
        for (FavoriteJob job : localFavoriteJobs) {
            // Sends one createKeepList request per local job, all sharing apiDelegateV260. The
            // lambda depends only on how many responses have arrived and whether each succeeded,
            // not on their order.
            Apis.hwService()
                    .createKeepList(
                            idToken,
                            "jp.co.obroto.hwsearch",
                            new TokenAuthCreateKeepListApiRequest(job))
                    .enqueue(new ApiCallback<>(apiDelegateV260));
        }
    }

    /**
     * @brief V2.6.0 用のコールバック関数
     */
    private ApiCallbackInterface<TokenAuthApiResult> apiDelegateV260;

    /**
     * @brief V2.6.0 マイグレーションで使用、キープリスト情報をローカルから削除
     */
    private void deleteFavoriteJobsInRealmForV260Migration() {
        // お気に入りのお仕事情報を削除
        FavoriteJob.deleteAll();

        // マイグレーション完了フラグの保存
        if (mContext != null) {
            // Uses the context stored by migrateForV260, because this method is reached from the
            // response lambda.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Once set, needsMigrationForV260 returns false even if favorite jobs are saved
            // locally afterwards.
            sharedPreferences.edit().putBoolean(SharedPreferencesKeyType.MIGRATION_FOR_V260.keyString(), true).apply();
        }

        // マイグレーション完了を通知
        if (mCallback != null) mCallback.didFinishMigrationForV260(true);
    }

    /**
     * @brief V2.17.5 用のマイグレーションが必要か否かを判定
     * @param context UI コンテキスト
     * @return マイグレーションが必要な場合には true, 不要な場合には false
     */
    public boolean needsMigrationForV2175(Context context) {
        // すでにマイグレーション済みの場合にはマイグレーション不要
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is checked first, so the saved-query lookup is skipped after migration.
        if (sharedPreferences.getBoolean(SharedPreferencesKeyType.MIGRATION_FOR_V2175.keyString(), false)) {
            return false;
        }

        // 契約更新条件が含まれている保存検索情報がない場合にはマイグレーション不要
        return FavoriteQuery.getFavoriteQueriesWithContractRenewConditions().size() > 0;
    }

    /**
     * @brief V2.17.5 のマイグレーション実行
     * @param context UI コンテキスト
     * @param callback データマイグレーション終了通知用のコールバック
     */
    public void migrateForV2175(Context context, DBMigrationCallback callback) {
        mCallback = callback;
        // Copying into an ArrayList fixes the set of queries before the loop, so the loop's length
        // doesn't depend on the source collection while entries are migrated.
        ArrayList<FavoriteQuery> favoriteQueries = new ArrayList<>(FavoriteQuery.getFavoriteQueriesWithContractRenewConditions());
        for (FavoriteQuery query : favoriteQueries) {
            query.migrateContractRenewConditionsForV2175();
        }
        // マイグレーション完了フラグの保存
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Written only after every matching query has been migrated.
        sharedPreferences.edit().putBoolean(SharedPreferencesKeyType.MIGRATION_FOR_V2175.keyString(), true).apply();
        // マイグレーション完了を通知
        mCallback.didFinishMigrationForV2175();
    }

    /**
     * @brief V2.18.1 用のマイグレーションが必要か否かを判定
     * @param context UI コンテキスト
     * @return マイグレーションが必要な場合には true, 不要な場合には false
     */
    public boolean needsMigrationForV2181(Context context) {
        // すでにマイグレーション済みの場合にはマイグレーション不要
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the earlier checks there is no data test.
        if (sharedPreferences.getBoolean(SharedPreferencesKeyType.MIGRATION_FOR_V2181.keyString(), false)) {
            return false;
        }

        // Any install without the flag migrates, even with no saved queries or history.
        return true;
    }

    /**
     * @brief V2.18.1 のマイグレーション実行
     * @param context UI コンテキスト
     * @param callback データマイグレーション終了通知用のコールバック
     */
    public void migrateForV2181(Context context, DBMigrationCallback callback) {
        // As in V2.2.0, callback must be non-null because it is invoked without a check at the
        // end.
        mCallback = callback;
        // 保存検索情報から地域情報を移行するためのマイグレーション実行
        ArrayList<FavoriteQuery> favoriteQueries = new ArrayList<>(FavoriteQuery.getAllFavoriteQueries());
        // A snapshot of all saved queries, each running its own V2.18.1 migration.
        for (FavoriteQuery query : favoriteQueries) {
            query.migrateKeywordAndPlaceForV2181();
        }
        // 履歴情報から地域情報を移行するためのマイグレーション実行
        ArrayList<History> histories = new ArrayList<>(History.getAllHistories());
        // History entries get the same per-item migration after the saved queries.
        for (History history : histories) {
            history.migrateKeywordAndPlaceForV2181();
        }
        // マイグレーション完了フラグの保存
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is set only after both loops have finished.
        sharedPreferences.edit().putBoolean(SharedPreferencesKeyType.MIGRATION_FOR_V2181.keyString(), true).apply();
        // マイグレーション完了を通知
        mCallback.didFinishMigrationForV2181();
    }

    /**
     * @brief V2.35.0 用のマイグレーションが必要か否かを判定
     * @param context UI コンテキスト
     * @return マイグレーションが必要な場合には true, 不要な場合には false
     */
    public boolean needsMigrationForV2350(Context context) {
        // すでにマイグレーション済みの場合にはマイグレーション不要
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean(SharedPreferencesKeyType.MIGRATION_FOR_V2350.keyString(), false)) {
            return false;
        }

        // As in V2.18.1, migration is needed whenever the flag is unset.
        return true;
    }

    /**
     * @brief V2.35.0 のマイグレーション実行
     * @param context UI コンテキスト
     * @param callback データマイグレーション終了通知用のコールバック
     */
    public void migrateForV2350(Context context, DBMigrationCallback callback) {
        // ユーザプロフィールの職種指定の仕様が変更されたため、その点のマイグレーションを実行

        if (!HWRemoteConfig.getInstance().getUseHwJobClassLarge2()) {
            // 新職種指定を使わない場合は何もせずに終了（完了フラグは保存しない）
            callback.didFinishMigrationForV2350();
            // Because no flag is saved, needsMigrationForV2350 keeps returning true and this step
            // is attempted again on each check until the remote config switch is on.
            return;
        }

        // With no valid profile there is nothing to convert, so the flag is saved and the callback
        // runs synchronously.
        if (!Profile.isProfileValid()) {
            // プロフィールがなければマイグレーション不要、マイグレーション完了フラグの保存
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPreferences.edit().putBoolean(SharedPreferencesKeyType.MIGRATION_FOR_V2350.keyString(), true).apply();
            callback.didFinishMigrationForV2350();
            return;
        }

        // ユーザデータの更新
        Profile profile = Profile.getCurrentUserProfile();
        // Each stored code passes through Profile.convertJobClassLarge1To2 before being written
        // back with updateJobClassLargeCds.
        String currentJobClassLargeCd = Profile.convertJobClassLarge1To2(profile.currentJobClassLargeCd);
        String desiredJobClassLargeCd = Profile.convertJobClassLarge1To2(profile.desiredJobClassLargeCd);
        // The updated profile is turned into an unmanaged copy, and that copy is what goes into
        // the saveUserProfile request.
        Profile newProfile = profile.updateJobClassLargeCds(currentJobClassLargeCd, desiredJobClassLargeCd).generateUnmanagedCopy();
        // 更新したプロフィールを API でサーバに保存
        apiDelegateV2350 = (result, object) -> {
            // Same null-body handling as the V2.6.0 lambda.
            if (object == null) object = new TokenAuthApiResult();
            object.setResult(result);

            // Only SUCCESS saves the flag. Any other result still calls back but leaves the flag
            // unset, so the next needsMigrationForV2350 check returns true and the upload is tried
            // again.
            switch (object.taskResult) {
                case SUCCESS:
                    // マイグレーション完了フラグの保存
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    sharedPreferences.edit().putBoolean(SharedPreferencesKeyType.MIGRATION_FOR_V2350.keyString(), true).apply();
                    break;
                default:
                    break;
            }
            // Uses the callback parameter captured by the lambda, not mCallback, so a later
            // migrate call can't redirect this notice.
            callback.didFinishMigrationForV2350();
        };
        // The outcome of this request arrives only through apiDelegateV2350.
        Apis.hwService()
                .saveUserProfile(
                        HwAuthManager.getInstance().idToken(),
                        "jp.co.obroto.hwsearch",
                        newProfile)
                .enqueue(new ApiCallback<>(apiDelegateV2350));
    }

    /**
     * @brief V2.35.0 用のコールバック関数
     */
    private ApiCallbackInterface<TokenAuthApiResult> apiDelegateV2350;

    /**
     * @brief Realm のマイグレーション用の RealmMigration 子インスタンスを返す
     *
     * @return RealmSchemaMigration クラスの新しいインスタンス
     */
    public RealmSchemaMigration getRealmSchemaMigrationInstance() {
        // Returns a new object on each call. It keeps no fields, and migrate works only on the
        // DynamicRealm it receives.
        return new RealmSchemaMigration();
    }

    /**
     * An inner, non-static class, so each instance is tied to the DBMigrationManager that created
     * it. Its private constructor means instances come only from getRealmSchemaMigrationInstance.
     */
    class RealmSchemaMigration implements RealmMigration {
        private RealmSchemaMigration() {}

        /**
         * Upgrades the schema one version at a time. Each block runs only when oldVersion equals
         * its number, then increments it, so a version 1 database runs the Version 2, 3 and 4
         * blocks in that order. The last block doesn't increment, and it creates Place before
         * Profile so that desiredPlaces can reference it.
         */
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            // Classes are created and looked up by name on this dynamic schema.
            RealmSchema schema = realm.getSchema();

            /****************************
             * Version 1
             ****************************/
            if (oldVersion == 0) {
                // Creates FavoriteJob with url as its primary key, so two jobs with the same url
                // can't both be stored.
                schema.create("FavoriteJob")
                        .addField("url", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("jobSource", String.class)
                        .addField("jobTitle", String.class)
                        .addField("companyName", String.class)
                        .addField("jobType", String.class)
                        .addField("salaryDisplayString", String.class)
                        .addField("workLocation", String.class)
                        .addField("expireDate", String.class)
                        .addField("createdAt", Date.class);
                // FavoriteQuery has no primary key, so identical queries can exist as separate
                // rows.
                schema.create("FavoriteQuery")
                        .addField("createdAt", Date.class)
                        .addField("keyword", String.class)
                        .addField("place", String.class)
                        .addField("salaryType", int.class)
                        .addField("salaryMin", int.class)
                        .addField("jobType", int.class)
                        .addField("noAge", int.class)
                        .addField("noAcademic", int.class)
                        .addField("noExp", int.class)
                        .addField("noLicense", int.class)
                        .addField("myCar", int.class)
                        .addField("noOvertime", int.class)
                        .addField("ageMin", int.class)
                        .addField("ageMax", int.class);

                // Incrementing here lets the next block run within the same call.
                ++oldVersion;
            }

            /****************************
             * Version 2
             ****************************/
            if (oldVersion == 1) {
                // 掲載日と掲載先を追加
                RealmObjectSchema objectSchema = schema.get("FavoriteJob");
                // If FavoriteJob is missing from the schema, the new fields are skipped, but the
                // version still advances.
                if (objectSchema != null) {
                    objectSchema.addField("openDate", String.class)
                            .addField("siteName", String.class);
                }

                ++oldVersion;
            }

            /****************************
             * Version 3
             ****************************/
            if (oldVersion == 2) {
                // History に新しいクエリフィールドを追加
                RealmObjectSchema historySchema = schema.get("History");
                // History is never created by this migration, so fields are added only if the
                // class already exists.
                if (historySchema != null) {
                    historySchema
                            .addField("bonus", int.class)
                            .addField("noTransfer", int.class)
                            .addField("liveIn", int.class)
                            .addField("interviewRequired", int.class)
                            .addField("esRequired", int.class)
                            .addField("examRequired", int.class)
                            .addField("kRenewable", int.class)
                            .addField("kRenew", int.class)
                            .addField("kRenewCond", int.class)
                            .addField("koyoInsurance", int.class)
                            .addField("rosaiInsurance", int.class)
                            .addField("kosaiInsurance", int.class)
                            .addField("kenkoInsurance", int.class)
                            .addField("koseiInsurance", int.class)
                            .addField("zkInsurance", int.class)
                            .addField("corporatePension", int.class)
                            .addField("retirementFee", int.class)
                            .addField("retirementAid", int.class)
                            .addField("mondayOff", int.class)
                            .addField("tuesdayOff", int.class)
                            .addField("wednesdayOff", int.class)
                            .addField("thursdayOff", int.class)
                            .addField("fridayOff", int.class)
                            .addField("saturdayOff", int.class)
                            .addField("sundayOff", int.class)
                            .addField("nationalHolidayOff", int.class)
                            .addField("otherDayOff", int.class)
                            .addField("fiveDayWeekCycle", int.class)
                            .addField("singleResidence", int.class)
                            .addField("familyResidence", int.class);
                }

                // FavoriteQuery に新しいクエリフィールドを追加
                RealmObjectSchema favoriteSchema = schema.get("FavoriteQuery");
                // Adds the same 30 int fields as History, in the same order.
                if (favoriteSchema != null) {
                    favoriteSchema
                            .addField("bonus", int.class)
                            .addField("noTransfer", int.class)
                            .addField("liveIn", int.class)
                            .addField("interviewRequired", int.class)
                            .addField("esRequired", int.class)
                            .addField("examRequired", int.class)
                            .addField("kRenewable", int.class)
                            .addField("kRenew", int.class)
                            .addField("kRenewCond", int.class)
                            .addField("koyoInsurance", int.class)
                            .addField("rosaiInsurance", int.class)
                            .addField("kosaiInsurance", int.class)
                            .addField("kenkoInsurance", int.class)
                            .addField("koseiInsurance", int.class)
                            .addField("zkInsurance", int.class)
                            .addField("corporatePension", int.class)
                            .addField("retirementFee", int.class)
                            .addField("retirementAid", int.class)
                            .addField("mondayOff", int.class)
                            .addField("tuesdayOff", int.class)
                            .addField("wednesdayOff", int.class)
                            .addField("thursdayOff", int.class)
                            .addField("fridayOff", int.class)
                            .addField("saturdayOff", int.class)
                            .addField("sundayOff", int.class)
                            .addField("nationalHolidayOff", int.class)
                            .addField("otherDayOff", int.class)
                            .addField("fiveDayWeekCycle", int.class)
                            .addField("singleResidence", int.class)
                            .addField("familyResidence", int.class);
                }

                // Advances to 3 so the Version 4 block runs next.
                ++oldVersion;
            }

            /****************************
             * Version 4
             ****************************/
            if (oldVersion == 3) {
                // 地域情報決定のためのクラスを追加
                final RealmObjectSchema placeSchema = schema.create("Place")
                        .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("cd", int.class)
                        .addField("source", String.class)
                        .addField("name", String.class)
                        .addField("desc", String.class);
                // ユーザプロフィールを保存するクラスを追加
                schema.create("Profile")
                        .addField("uid", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("genderId", int.class)
                        .addField("age", int.class)
                        .addField("currentJobType", int.class)
                        .addField("currentSalaryType", int.class)
                        .addField("currentSalaryMin", int.class)
                        .addField("currentJobClassLargeCd", String.class)
                        .addField("currentIndustryCd", String.class)
                        .addField("desiredJobType", int.class)
                        .addField("desiredSalaryType", int.class)
                        .addField("desiredSalaryMin", int.class)
                        .addField("desiredJobClassLargeCd", String.class)
                        .addField("desiredIndustryCd", String.class)
                        .addRealmListField("desiredPlaces", placeSchema);
            }
        }
    }
}
