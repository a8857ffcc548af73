/*
 * Extends the shared request manager as a lazily created singleton and adds a small cache of
 * account lists keyed by client id. checkRequestInCache builds a result bundle from a cached list,
 * checkCache stores returned account lists and updates one cached account when a single account
 * comes back, and clearCache empties the cache. The cache lives as long as the singleton.
 */
package ru.taltavia.faktura.jur.api.network;

import android.os.Bundle;
import android.support.v4.util.LruCache;

import java.util.ArrayList;

import ru.taltavia.faktura.jur.model.Account;
import ru.taltavia.faktura.jur.model.AccountList;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.NumberUtils;
import ru.taltavia.faktura.network.request.Request;

public class RequestManager extends ru.taltavia.faktura.network.impl.RequestManager {
    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized RequestManager getInstance() {
        if (sInstance == null) {
            sInstance = new RequestManager();
        }
        return (RequestManager) sInstance;
    }

	private RequestManager(){
		// Holds at most six account lists; adding a seventh client id evicts the least recently
		// used list.
		mAccountsCache = new LruCache<Long, AccountList>(6);
	}

    public void clearCache(){
        if(mAccountsCache !=null)
            mAccountsCache.evictAll();
    }

    /**
     * Returns null when no list is cached for the id; the result is typed as Object, so callers
     * cast it to AccountList.
     */
    public Object getAccountCacheByBankId(long bankId){
        if(mAccountsCache!=null)
            return mAccountsCache.get(bankId);
        return null;
    }

    private LruCache<Long, AccountList> mAccountsCache;

	/**
	 * Runs the request with the application context from FakturaApp.
	 */
	public final void execute(Request request) {
        execute(request, FakturaApp.getContext());
	}

    @Override
    protected Bundle checkRequestInCache(Request request) {
        // The clientId parameter is the cache key, the same id that checkCache stores lists under.
        // A missing or non-numeric clientId reads as 0, which checkCache never stores under.
        long bankId = NumberUtils.parseLong(request.getParameterValue("clientId"), 0);
        if(bankId !=0){
            AccountList accountList = mAccountsCache.get(bankId);
            if(accountList!=null){
                Bundle bundle = new Bundle();
                // Uses the same key under which checkCache finds returned lists, so a cached
                // result looks like a fresh one.
                bundle.putParcelable("json/getAccounts", accountList);
                return bundle;
            }
        }
        return null;
    }

    @Override
    protected void checkCache(Bundle data) {
        if(data.containsKey("json/getAccounts")) {
            Long bankId = data.getLong("clientId");
            if(bankId!=0){
                AccountList accountList = data.getParcelable("json/getAccounts");
                if(accountList!=null){
                    mAccountsCache.put(bankId, accountList);
                }
            }
        } else if(data.containsKey("json/getAccount")){
            Long bankId = data.getLong("clientId");
            if(bankId!=0){
                AccountList list = mAccountsCache.get(bankId);
                if(list!=null){
                    ArrayList<Account> listAcs = list.getAccounts();
                    if(listAcs!=null){
                        Account account = data.getParcelable("json/getAccount");
                        int index = listAcs.indexOf(account);
                        if(index >= 0){
                            listAcs.set(index, account);
                        }
                    }
                }
            }
        }
    }
}
