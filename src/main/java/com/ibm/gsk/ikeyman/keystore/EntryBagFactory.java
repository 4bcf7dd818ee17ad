/*
 * Builds the EntryBag views that the key manager uses to list, read, add, delete and re-password
 * labelled entries held in a java.security.KeyStore, a PKCS#11 token or a read-only
 * EntryContainer. Each keystore-backed bag keeps a sorted cache of the aliases its EntryFilter
 * accepts, rebuilds that cache after every add or delete, and builds Entry objects only when an
 * item is asked for. Mutations go straight to the KeyStore returned by the proxy and then call
 * setHasChanged(true) on it; persisting the store is not done here. CompoundEntryBag joins several
 * bags and routes each call through a Selector, and CertRequestAsKeyEntryBag stores certificate
 * requests as key entries that carry a generated certificate. The static factory methods pair each
 * bag class with the filter and EntryMaker for one entry type.
 */
package com.ibm.gsk.ikeyman.keystore;

import com.ibm.gsk.ikeyman.command.CommandParameters;
import com.ibm.gsk.ikeyman.command.Constants;
import com.ibm.gsk.ikeyman.error.InternalKeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.keystore.entry.CMSCertificateItem;
import com.ibm.gsk.ikeyman.keystore.entry.CMSKeyItem;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateItem;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateKeyItem;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateRequestKeyItem;
import com.ibm.gsk.ikeyman.keystore.entry.Entry;
import com.ibm.gsk.ikeyman.keystore.entry.EntryFactory;
import com.ibm.gsk.ikeyman.keystore.entry.SecretKeyItem;
import com.ibm.gsk.ikeyman.util.ComparatorFactory;
import com.ibm.gsk.ikeyman.util.KeymanUtil;
import com.ibm.gsk.ikeyman.util.TypeDisplayerFactory;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.security.x509.SubjectKeyIdentifierExtension;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class EntryBagFactory {

    /**
     * Read operations come from EntryContainer; this adds mutation, the list of Entry classes a
     * bag can hold, cache refresh, lookup of the bag serving a class, and password change.
     */
    public static interface EntryBag<T extends Entry> extends EntryContainerFactory.EntryContainer<T>{
        public void add(T item)throws KeyManagerException;
        public void delete(String label) throws KeyManagerException;
        public void delete(Entry entry) throws KeyManagerException;
        public List<Class<? extends Entry>> getSupportedTypes();
        public void refresh() throws KeyManagerException;
        public EntryBag<? extends Entry> getEntryBag(Class<? extends Entry> c);
        public void changePassword(CommandParameters params) throws KeyManagerException;
    }

 	/**
 	 * Forwards each read operation unchanged to the wrapped container, so its results are exactly
 	 * the container's; subclasses supply the mutating methods.
 	 */
 	abstract static class AbstractEntryContainerBag<T extends Entry> implements EntryBagFactory.EntryBag<T> {

		private EntryContainerFactory.EntryContainer<T> entryContainer;
		
		public AbstractEntryContainerBag(EntryContainerFactory.EntryContainer<T> entryFile) {
			this.entryContainer = entryFile;
		}

		public boolean contains(String label) {
            boolean returnValue = entryContainer.contains(label);
            return returnValue;
        }

        public Collection<String> getAliases() {
            Collection<String> returnValue = entryContainer.getAliases();
            return returnValue;        	
        }

        public T getItem(String label) throws KeyManagerException {
            T returnValue = entryContainer.getItem(label);
            return returnValue;
        }

        public Collection<T> getItems() throws KeyManagerException {
            Collection<T> returnValue = entryContainer.getItems();
            return returnValue;
        }

        public boolean needsRefresh() {
            boolean returnValue = entryContainer.needsRefresh();
            return returnValue;
        }

        public int compare(Entry e1, Entry e2) {
            return entryContainer.compare(e1, e2);
        }
	}

    /**
     * Shared base for bags over a KeyStore proxy: the alias cache in the aliases field is what
     * contains, getAliases and getItems read, so it must be rebuilt after any change to the
     * underlying store.
     */
    private static abstract class AbstractKeyStoreBag<T extends Entry> implements EntryBagFactory.EntryBag<T> {

        /**
         * Proxy whose getKeyStore() is called anew on each operation and whose change flag is set
         * by every mutation.
         */
        protected KeyStoreProxyCreatorFactory.KeyStoreProxy keyStore;
        /**
         * Decides, per alias and password, whether an alias belongs in this bag, which lets
         * several bags share one KeyStore.
         */
        protected EntryFilterFactory.EntryFilter<java.security.KeyStore> entryFilter;
        /**
         * Sorted set rebuilt by refreshAliases; replaced rather than cleared, so a reference taken
         * earlier keeps the old contents.
         */
        protected Collection<String> aliases;
        /**
         * Turns the password field into the ProtectionParameter passed to getEntry and setEntry.
         */
        protected ProtectionParameterCreatorFactory.ProtectionParameterCreator protectionCreater;
        /**
         * Used for both entry protection and filtering; changePassword replaces it, so later reads
         * and writes use the new value.
         */
        protected String password;

        /**
         * The fields must be set before refreshAliases runs, because it reads keyStore,
         * entryFilter and password; the bag is fully populated when construction returns.
         */
        public AbstractKeyStoreBag(KeyStoreProxyCreatorFactory.KeyStoreProxy keyStore, EntryFilterFactory.EntryFilter<java.security.KeyStore> entryFilter, ProtectionParameterCreatorFactory.ProtectionParameterCreator protectionCreater, String password) throws KeyManagerException {
            this.keyStore = keyStore;
            this.entryFilter = entryFilter;
            this.protectionCreater = protectionCreater;
            this.password = password;
            this.refreshAliases();
        }

        /**
         * Converts the item to a KeyStore.Entry and protects it with the bag's current password;
         * an existing entry with the same label is handled by the KeyStore's setEntry.
         */
        public void add(T item)throws KeyManagerException {
            this.setKeyStoreEntry(item.getLabel(), item.toKeyStoreEntry(), protectionCreater.getParameter(password));
        }

        /**
         * On success the proxy is marked changed and the alias cache rebuilt, so the new label is
         * visible to contains straight away.
         */
        private void setKeyStoreEntry(String label, java.security.KeyStore.Entry entry, java.security.KeyStore.ProtectionParameter protParam) throws KeyManagerException {
            try {
                keyStore.getKeyStore().setEntry(label, entry, protParam);
                keyStore.setHasChanged(true);
                this.refreshAliases();
            } catch (KeyStoreException e) {
                String stackTraceString = KeymanUtil.getStackTraceString(e);
                // The full stack trace text, not only the message, is scanned, so a nested cause
                // carrying "Illegal key size" is reported as a policy-file restriction rather than
                // a generic set error.
                if(stackTraceString.contains("Illegal key size")){
                    throw new KeyManagerException(KeyManagerException.ExceptionReason.RESTRICTED_POLICY_FILES, e);
                }
                throw new KeyManagerException(KeyManagerException.ExceptionReason.KEY_STORE_ENTRY_SET_ERROR, e, label);
            }
        }

        /**
         * Walks every alias in the KeyStore and keeps only those the filter accepts, so the cache
         * holds just this bag's share of a store that other bags also read.
         */
        protected void refreshAliases() throws KeyManagerException {
            try {
                Enumeration<String> allAliases = keyStore.getKeyStore().aliases();
                // The collated comparator fixes the iteration order of getAliases and getItems and
                // also decides which aliases count as equal inside the set.
                aliases = new TreeSet<String>(ComparatorFactory.newCollatedStringComparator());
                while(allAliases.hasMoreElements()){
                    String alias = allAliases.nextElement();
                    if(entryFilter.isEntry(keyStore.getKeyStore(), alias, password)){
                        aliases.add(alias);
                    }
                }
            } catch (KeyStoreException e) {
                throw new InternalKeyManagerException(KeyManagerException.ExceptionReason.UNINITIALISED_KEY_STORE, e);
            }
        }

        /**
         * Throws NO_ENTRY_FOR_LABEL for a label outside this bag's cache, even if the KeyStore
         * holds it under another bag's filter.
         */
        public void delete(String label) throws KeyManagerException {
        	try {
                if(!this.contains(label)){
                    throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_ENTRY_FOR_LABEL, label);
                }
                keyStore.getKeyStore().deleteEntry(label);
                keyStore.setHasChanged(true);
                this.refreshAliases();
			} catch (KeyStoreException e) {
				// A KeyStoreException whose message contains "Uninitialized" becomes an internal
				// error; every other one is reported as a failed deletion of this label.
				if(e.getMessage().contains("Uninitialized")){
					throw new InternalKeyManagerException(KeyManagerException.ExceptionReason.UNINITIALISED_KEY_STORE, e);
				}
                throw new KeyManagerException(KeyManagerException.ExceptionReason.DELETION_FAILED, e, label);
			}
			catch (PKCS11Exception e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.PKCS11_ERROR, e, label,e.getMessage());
			}
        }

		/**
		 * Deleting an entry that is already gone is treated as success; any other failure is
		 * passed on unchanged.
		 */
		public void delete(Entry entry) throws KeyManagerException {
           try {
                this.delete(entry.getLabel());
            } catch (KeyManagerException e) {
                if(e.getReason() == KeyManagerException.ExceptionReason.NO_ENTRY_FOR_LABEL){
                    return;
                }
                throw e;
            }
        }

        /**
         * Answers from the cache only, so an entry written to the KeyStore by another path is not
         * seen until refresh.
         */
        public boolean contains(String label) {
            boolean returnValue = aliases.contains(label);
            return returnValue;
        }

        /**
         * Checks the cache first so a label outside this bag's filter fails with
         * NO_ENTRY_FOR_LABEL instead of being loaded under the wrong type.
         */
        public T getItem(String label) throws KeyManagerException {
            if(this.getAliases().contains(label)){
                T returnValue = this.makeEntry(label);
                return returnValue;
            }else{
                throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_ENTRY_FOR_LABEL, label);
            }
        }

        /**
         * Loads and converts the entry for an alias already known to be in the cache.
         */
        protected abstract T makeEntry(String alias) throws KeyManagerException;

        /**
         * Builds every item in cache order; one entry that fails to load aborts the whole call
         * with that entry's exception.
         */
        public Collection<T> getItems() throws KeyManagerException {
            Collection<T> returnVal = new ArrayList<T>();  
            for(String alias:aliases){
                returnVal.add(this.getItem(alias));
            }
            return returnVal;
        }

        public void refresh() throws KeyManagerException {
            this.refreshAliases();
        }

        public Collection<String> getAliases() {
            return aliases;
        }

        /**
         * Only swaps the password used for later access and marks the store changed; entries
         * already in the KeyStore are not rewritten here.
         */
        public void changePassword(CommandParameters params) throws KeyManagerException {
            if(params.isParameterPresent(Constants.Parameter.NewPassword)){
                password = params.getNewPassword();
                keyStore.setHasChanged(true);
            }
        }

        public boolean needsRefresh() {
            boolean returnValue = keyStore.needsRefresh();
            return returnValue;
        }

        public int compare(Entry e1, Entry e2) {
            return e1.compareTo(e2);
        }

        /**
         * Returns this bag when it can hold class c, otherwise null, which is how
         * CompoundEntryBag.getEntryBag finds the right child.
         */
        public EntryBag<? extends Entry> getEntryBag(Class<? extends Entry> c) {
            if(getSupportedTypes().contains(c)){
                return this;
            }
            return null;
        }
    }

    /**
     * Keystore bag whose items are built by a single EntryMaker from the KeyStore.Entry stored
     * under each alias.
     */
    private static class BasicKeyStoreBag<T extends Entry> extends AbstractKeyStoreBag<T>{

        private EntryMakerFactory.EntryMaker<T> entryMaker;
        public BasicKeyStoreBag(KeyStoreProxyCreatorFactory.KeyStoreProxy keyStore, EntryFilterFactory.EntryFilter<java.security.KeyStore> entryFilter, ProtectionParameterCreatorFactory.ProtectionParameterCreator protectionCreater, String password, EntryMakerFactory.EntryMaker<T> entryMaker) throws KeyManagerException {
            super(keyStore, entryFilter, protectionCreater, password);
            this.entryMaker = entryMaker;
        }

        /**
         * Reads the entry with the bag's current password; the label handed to the maker is the
         * alias as spelled in the cache.
         */
        protected T makeEntry(String alias) throws KeyManagerException {
            try {
                KeyStore.Entry entry =  keyStore.getKeyStore().getEntry(alias, protectionCreater.getParameter(this.password));
                // A null from getEntry means no entry under this alias, reported the same way as
                // an unknown label.
                if(entry == null){
                    throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_ENTRY_FOR_LABEL, alias);
                }
                T  returnValue = entryMaker.makeEntry(this.getExactAlias(alias), entry);
                return returnValue;
            } catch (KeyStoreException e) {
            	String stackTraceString = KeymanUtil.getStackTraceString(e);
            	if(stackTraceString.contains("Illegal key size")){
                    throw new KeyManagerException(KeyManagerException.ExceptionReason.RESTRICTED_POLICY_FILES, e);
                }
                throw new KeyManagerException(KeyManagerException.ExceptionReason.ENTRY_LOAD_ERROR, e, alias);
            } catch (NoSuchAlgorithmException e) {
                throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
            } catch (UnrecoverableEntryException e) {
                throw new KeyManagerException(KeyManagerException.ExceptionReason.UNRECOVERABLE_ENTRY, e, alias);
            }
        }

        /**
         * Returns the cached alias equal to the given one ignoring case, or the argument itself
         * when none matches; for example "MyKey" with "mykey" cached yields "mykey", so the built
         * item carries the stored spelling.
         */
        protected String getExactAlias(String alias){
            if (this.getAliases() != null) {
                for (Iterator<String> iter = this.getAliases().iterator(); iter.hasNext();) {
                    String current = iter.next();
                    if (alias.equalsIgnoreCase(current)) {
                        return current;
                    }
                }
            }
            return alias;
        }

        public List<Class<? extends Entry>> getSupportedTypes() {
            return entryMaker.getSupportedTypes();
        }
    }

    /**
     * Key bag that, on a password change, re-protects every key entry it holds and not only the
     * password field.
     */
    private static class KeyStoreKeyBag<T extends Entry> extends BasicKeyStoreBag<T> {

        public KeyStoreKeyBag(KeyStoreProxyCreatorFactory.KeyStoreProxy keyStore, EntryFilterFactory.EntryFilter<java.security.KeyStore> entryFilter, ProtectionParameterCreatorFactory.ProtectionParameterCreator protectionCreater, String password, EntryMakerFactory.EntryMaker<T> entryMaker) throws KeyManagerException {
            super(keyStore, entryFilter, protectionCreater, password, entryMaker);
        }

        /**
         * Every alias is rewritten before the field is updated, so if one entry fails the
         * exception names that alias and the bag keeps the old password.
         */
        public void changePassword(CommandParameters params) throws KeyManagerException {
            String newPassword = params.getNewPassword();       // use the new password that users entered to set key entry password
            String oldPassword = params.getPassword();          // use the old key entry password to access certificates and keys
            String alias = null;
            try {
                Collection<String> aliases = getAliases();
                for(Iterator<String> iterator = aliases.iterator(); iterator.hasNext();) {
                    alias = iterator.next();
                    // The chain is fetched before setKeyEntry so the rewritten entry keeps its
                    // certificates.
                    Certificate certChain[] = keyStore.getKeyStore().getCertificateChain(alias);
                    Key key = keyStore.getKeyStore().getKey(alias, oldPassword.toCharArray());
                    keyStore.getKeyStore().setKeyEntry(alias, key, newPassword.toCharArray(), certChain);
                }
            } catch (KeyStoreException e) {
                throw new KeyManagerException(KeyManagerException.ExceptionReason.KEY_STORE_ENTRY_SET_ERROR, e, alias);
            } catch (NoSuchAlgorithmException e) {
                throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
            } catch (UnrecoverableKeyException e) {
                throw new KeyManagerException(KeyManagerException.ExceptionReason.UNRECOVERABLE_KEY, e, alias);
            }
            // Runs after all entries are rewritten so the bag reads them with the password they
            // were just given.
            super.changePassword(params);
        }
    }

    /**
     * Keystore bag for PKCS#11 stores, where a key and its certificate may sit under separate
     * aliases, the certificate's being the key alias plus "cert" and digits.
     */
    static class PKCS11ImplKeyStoreBag<T extends Entry> extends AbstractKeyStoreBag<T>{

        /**
         * Set on every item this bag returns, so items from the token display through this
         * displayer.
         */
        private TypeDisplayerFactory.TypeDisplayer<Entry> typeDisplayer;
        /**
         * Builds items from a main entry plus an optional companion certificate entry.
         */
        private EntryMakerFactory.ExtendedEntryMaker<T> entryMaker;

        public PKCS11ImplKeyStoreBag(KeyStoreProxyCreatorFactory.KeyStoreProxy keyStore, EntryFilterFactory.EntryFilter<java.security.KeyStore> entryFilter, ProtectionParameterCreatorFactory.ProtectionParameterCreator protectionCreater, TypeDisplayerFactory.TypeDisplayer<Entry> typeDisplayer, String password, EntryMakerFactory.ExtendedEntryMaker<T> entryMaker) throws KeyManagerException {
            super(keyStore, entryFilter, protectionCreater, password);
            this.typeDisplayer = typeDisplayer;
            this.entryMaker = entryMaker;
        }

        /**
         * Loads the entry, falling back to a bare private key when loading throws
         * NullPointerException, then joins in any companion certificate before setting the
         * displayer.
         */
        protected T makeEntry(String alias)throws KeyManagerException {
            KeyStore.Entry entry;
            try{
                entry = loadEntry(alias);
            } catch (NullPointerException e) {
                try{
                    // Only key entries take the fallback; any other alias rethrows the original
                    // NullPointerException.
                    if(keyStore.getKeyStore().isKeyEntry(alias)){
                    //fall back to wrapping the bare private key when the entry cannot be loaded
                    Key key = keyStore.getKeyStore().getKey(alias, null);
                    // The key fetched with a null password is cast to PrivateKey and wrapped so
                    // the maker still gets a KeyStore.Entry.
                    entry = new KeyEntry((PrivateKey) key);
                    }else{
                        throw e;
                    }
                } catch (KeyStoreException e2) {
                    String stackTraceString = KeymanUtil.getStackTraceString(e2);
                    if(stackTraceString.contains("Illegal key size")){
                        throw new KeyManagerException(KeyManagerException.ExceptionReason.RESTRICTED_POLICY_FILES, e2);
                    }
                    throw new KeyManagerException(KeyManagerException.ExceptionReason.ENTRY_LOAD_ERROR, e2, alias);
                } catch (NoSuchAlgorithmException e2) {
                    throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_SUCH_ALGORITHM, e2, e2.getMessage());
                } catch (UnrecoverableKeyException e2) {
                    throw new KeyManagerException(KeyManagerException.ExceptionReason.UNRECOVERABLE_KEY, e2, alias);
                }
            }
            // Calls the two-argument overload, which adds the companion certificate; a null result
            // is returned unchanged without a displayer being set.
            T tempEntry = this.makeEntry(alias, entry);
            if (tempEntry == null)
                return null;
            tempEntry.setDisplayer(typeDisplayer);
            return tempEntry;
        }

        /**
         * Minimal KeyStore.Entry that only carries a private key, used by the fallback in
         * makeEntry.
         */
        public class KeyEntry implements KeyStore.Entry{

            private PrivateKey key;

            public KeyEntry(PrivateKey key){this.key = key;}

            public PrivateKey getPrivateKey() {
                return key;
            }
        }

        /**
         * The certificate entry stays null when no companion alias exists, and the maker receives
         * that null.
         */
        private T makeEntry(String alias, KeyStore.Entry entry)throws KeyManagerException{
            String certAlias = this.getCertForAlias(alias);
            KeyStore.Entry certEntry = null;
            if(certAlias != null){
                certEntry = loadEntry(certAlias);
            }
            return entryMaker.makeEntry(alias, entry, certEntry);
        }

        /**
         * Converts checked KeyStore failures into KeyManagerException the same way the other bags
         * do; a null entry is returned as is.
         */
        private KeyStore.Entry loadEntry(String alias)throws KeyManagerException{
            try {
                return  keyStore.getKeyStore().getEntry(alias, protectionCreater.getParameter(password));
            } catch (KeyStoreException e) {
                String stackTraceString = KeymanUtil.getStackTraceString(e);
                if(stackTraceString.contains("Illegal key size")){
                    throw new KeyManagerException(KeyManagerException.ExceptionReason.RESTRICTED_POLICY_FILES, e);
                }
                throw new KeyManagerException(KeyManagerException.ExceptionReason.ENTRY_LOAD_ERROR, e, alias);
            } catch (NoSuchAlgorithmException e) {
                throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
            } catch (UnrecoverableEntryException e) {
                throw new KeyManagerException(KeyManagerException.ExceptionReason.UNRECOVERABLE_ENTRY, e, alias);
            }
        }

        /**
         * Returns the first alias in the KeyStore's enumeration order that matches, or null when
         * none matches or the aliases cannot be listed.
         */
        private String getCertForAlias(String alias)throws KeyManagerException {
            Collection<String> aliases;
            try {
                aliases = Collections.list(keyStore.getKeyStore().aliases());
            } catch (KeyStoreException e) {
                return null;
            }
            for(String a:aliases){
                // Pattern.quote keeps regex characters in the alias literal; with alias "my.key"
                // only names such as "my.keycert0" or "my.keycert12" match, not "myxkeycert0".
                if(a.matches(Pattern.quote(alias) + "cert[\\d]+")){
                    return a;
                }
            }
            return null;
        }

        /**
         * Like the base version, but hides companion certificate aliases whose key alias is
         * present, so a key and its certificate show up once.
         */
        protected void refreshAliases() throws KeyManagerException {
            try {
                Collection<String> allAliases = Collections.list(keyStore.getKeyStore().aliases());
                aliases = new TreeSet<String>(ComparatorFactory.newCollatedStringComparator());
                for(String alias:allAliases){
                    // For "mykeycert12" the label is "mykey", taken up to the last "cert"; the
                    // lazy prefix needs at least one character, so plain "cert5" never matches.
                    if(alias.matches(".+?cert[\\d]+")){
                        String label = alias.substring(0, alias.lastIndexOf("cert"));
                        // A companion alias is dropped only when its key alias exists; an orphaned
                        // one still goes through the filter like any other alias.
                        if(allAliases.contains(label)){
                            continue;
                        }
                    }
                    if(entryFilter.isEntry(keyStore.getKeyStore(), alias, password)){
                        aliases.add(alias);
                    }
                }
            } catch (KeyStoreException e) {
                throw new InternalKeyManagerException(KeyManagerException.ExceptionReason.UNINITIALISED_KEY_STORE, e);
            }
        }

        public List<Class<? extends Entry>> getSupportedTypes() {
            return entryMaker.getSupportedTypes();
        }


    }

    /**
     * Presents several bags as one: reads search the bags from selector.getAll() in order, writes
     * go to the bag the selector picks for the entry.
     */
    static class CompoundEntryBag implements EntryBagFactory.EntryBag<Entry>{

        private SelectorFactory.Selector<EntryBagFactory.EntryBag<? extends Entry>> selector;

        public CompoundEntryBag(SelectorFactory.Selector<EntryBagFactory.EntryBag<? extends Entry>> selector){
            this.selector = selector;
        }

        /**
         * A null from the selector means no child bag takes this entry's type, reported as
         * INVALID_ENTRY_TYPE with the class name.
         */
        public void add(Entry item) throws KeyManagerException {
            // The cast is needed to pass an Entry to a bag typed with a wildcard; the selector is
            // relied on to pick a bag matching the item's type.
            @SuppressWarnings("unchecked")
            EntryBagFactory.EntryBag<Entry> bag = (EntryBagFactory.EntryBag<Entry>) selector.select(item);
            if (bag != null) {
                bag.add(item);
            } else {
                throw new KeyManagerException(KeyManagerException.ExceptionReason.INVALID_ENTRY_TYPE, item.getClass().toString());
            }
        }

        public boolean contains(String label) {
            for(EntryBagFactory.EntryBag<? extends Entry> bag:selector.getAll()){
                if(bag.contains(label)){
                    return true;
                }
            }
            return false;
        }

        /**
         * Deletes from the first bag that contains the label and stops, so a label held by two
         * bags is removed from just one per call.
         */
        public void delete(String label) throws KeyManagerException {
            for(EntryBagFactory.EntryBag<? extends Entry> bag:selector.getAll()){
                if(bag.contains(label)){
                    bag.delete(label);
                    return;
                }
            }
            throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_ENTRY_FOR_LABEL, label);
        }

        /**
         * When no bag takes the entry's type the call does nothing and raises no error.
         */
        public void delete(Entry entry) throws KeyManagerException {
            EntryBag<? extends Entry> bag = selector.select(entry);
            if(bag != null){
                bag.delete(entry);
            }
        }

        /**
         * Concatenates the child bags' aliases in selector order; duplicates across bags are kept
         * and there is no overall sort.
         */
        public Collection<String> getAliases() {
            Collection<String> returnList = new ArrayList<String>();
            for(EntryBagFactory.EntryBag<? extends Entry> bag:selector.getAll()){
                returnList.addAll(bag.getAliases());
            }
            return returnList;
        }

        /**
         * Resolves from the first bag that holds the label, so with duplicates the earlier bag
         * wins.
         */
        public Entry getItem(String label) throws KeyManagerException {
            for(EntryBagFactory.EntryBag<? extends Entry> bag:selector.getAll()){
                if(bag.contains(label)){
                    Entry returnValue = bag.getItem(label);
                    return returnValue;
                }
            }
            throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_ENTRY_FOR_LABEL, label);
        }

        /**
         * A label present in two bags appears twice in getAliases, and both times getItem resolves
         * it from the first bag that contains it.
         */
        public Collection<Entry> getItems() throws KeyManagerException {
            Collection<Entry> returnList = new ArrayList<Entry>();
            for(String alias:this.getAliases()){
                returnList.add(this.getItem(alias));
            }
            return returnList;
        }

        /**
         * Ordering is left to the selector, which may compare entries from different bags.
         */
        public int compare(Entry e1, Entry e2) {
            int returnValue = selector.compare(e1, e2);
            return returnValue;
        }

        /**
         * Concatenated in bag order; a class supported by two bags is listed twice.
         */
        public List<Class<? extends Entry>> getSupportedTypes() {
            ArrayList<Class<? extends Entry>> returnList = new ArrayList<Class<? extends Entry>>();
            for(EntryBagFactory.EntryBag<? extends Entry> bag:selector.getAll()){
                returnList.addAll(bag.getSupportedTypes());
            }
            return returnList;
        }

        /**
         * Refreshes each child in order; an exception stops the rest from refreshing.
         */
        public void refresh() throws KeyManagerException {
            for(EntryBagFactory.EntryBag<? extends Entry> bag:selector.getAll()){
                bag.refresh();
            }
        }

        /**
         * Returns the direct child whose getEntryBag(c) is non-null, not the bag that child
         * returned.
         */
        public EntryBag<? extends Entry> getEntryBag(Class<? extends Entry> c) {
            for(EntryBagFactory.EntryBag<? extends Entry> bag:selector.getAll()){
                if(bag.getEntryBag(c) != null){
                    return bag;
                }
            }
            return null;
        }

        /**
         * Passes the same parameters to every child in order; a failure leaves later children with
         * the old password.
         */
        public void changePassword(CommandParameters params) throws KeyManagerException {
            for(EntryBagFactory.EntryBag<? extends Entry> bag:selector.getAll()){
                bag.changePassword(params);
            }
        }

        /**
         * True as soon as any child needs refreshing; false for an empty collection.
         */
        public boolean needsRefresh() {
            for(EntryBagFactory.EntryBag<? extends Entry> bag:selector.getAll()){
                if(bag.needsRefresh() == true){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Exposes key entries as certificate requests: on add a certificate is generated from the
     * request and stored in the wrapped key bag, and on read each key item is turned back into a
     * request.
     */
    private static class CertRequestAsKeyEntryBag implements EntryBagFactory.EntryBag<CertificateRequestKeyItem>{
        /**
         * Static and filled once, so every instance reports the same single supported class.
         */
        private static final List<Class<? extends Entry>> supportedTypes = new ArrayList<Class<? extends Entry>>();

        static{
            supportedTypes.add(CertificateRequestKeyItem.class);
        }

        private EntryBag<CertificateKeyItem> keyBag;
        private String provider;
        public CertRequestAsKeyEntryBag(EntryBag<CertificateKeyItem> keyBag, String provider){
            this.keyBag = keyBag;
            this.provider = provider;
        }

        /**
         * Builds a certificate from the request with a fixed subject key identifier and the given
         * provider, then stores it with the request's private key as an ordinary key item.
         */
        public void add(CertificateRequestKeyItem item) throws KeyManagerException {
        	X509Certificate cert;

        	try {
        		byte[] keyidentifier;
        		try{
        			// The marker text is encoded with Java's "8859_1" alias for ISO-8859-1; if
        			// that charset is unavailable the platform default encoding is used instead.
        			keyidentifier = "IkeymanCertificateRequest".getBytes("8859_1");
        		}catch(UnsupportedEncodingException use){
        			keyidentifier = "IkeymanCertificateRequest".getBytes();
        		}
        		SubjectKeyIdentifierExtension ski = new SubjectKeyIdentifierExtension(keyidentifier);  
        		// Certificate generation failures surface as IOException and are reported as
        		// IO_ERROR.
        		cert = item.toCertificate(ski,provider);
        	} catch (IOException e) {
        		throw new KeyManagerException(KeyManagerException.ExceptionReason.IO_ERROR, e);
        	}
        	Certificate certchain[] = new Certificate[1];
        	certchain[0]=cert;

            // Label, certificate and private key together make the key item, so reading it back
            // through getItem yields the same label.
            CertificateKeyItem certificateKeyItem = EntryFactory.newKeyItem(item.getLabel(), cert, item.getPrivateKey());
            keyBag.add(certificateKeyItem);
        }

        public boolean contains(String label) {
            return keyBag.contains(label);
        }

        public void delete(String label) throws KeyManagerException {
            keyBag.delete(label);
        }

        /**
         * Treats an entry already missing from the key bag as deleted, like
         * AbstractKeyStoreBag.delete(Entry).
         */
        public void delete(Entry entry) throws KeyManagerException {
            try {
                keyBag.delete(entry.getLabel());
            } catch (KeyManagerException e) {
                if(e.getReason() == KeyManagerException.ExceptionReason.NO_ENTRY_FOR_LABEL){
                    return;
                }
                throw e;
            }
        }

        public Collection<String> getAliases() {
            return keyBag.getAliases();
        }

        /**
         * Each read converts the stored key item with the same provider used to create it.
         */
        public CertificateRequestKeyItem getItem(String label)throws KeyManagerException {
            return keyBag.getItem(label).toCertRequest(provider);
        }

        /**
         * Builds items in the key bag's alias order; one failing conversion aborts the whole list.
         */
        public Collection<CertificateRequestKeyItem> getItems()throws KeyManagerException {
            Collection<CertificateRequestKeyItem> returnVal = new ArrayList<CertificateRequestKeyItem>();
            for(String alias:this.getAliases()){
                returnVal.add(this.getItem(alias));
            }
            return returnVal;
        }

        public List<Class<? extends Entry>> getSupportedTypes() {
            return supportedTypes;
        }

        /**
         * Uses the entries' natural order rather than the wrapped bag's comparator.
         */
        public int compare(Entry e1, Entry e2) {
            return e1.compareTo(e2);
        }

        public void refresh() throws KeyManagerException {
            keyBag.refresh();
        }

        /**
         * Answers from this wrapper's own types, not the key bag's, so lookups by
         * CertificateRequestKeyItem find the wrapper.
         */
        public EntryBag<? extends Entry> getEntryBag(Class<? extends Entry> c) {
            if(supportedTypes.contains(c)){
                return this;
            }
            return null;
        }

        /**
         * Password handling, refresh and change tracking all belong to the wrapped key bag.
         */
        public void changePassword(CommandParameters params) throws KeyManagerException {
            keyBag.changePassword(params);
        }

        public boolean needsRefresh() {
           return keyBag.needsRefresh();
        }
    }

    /**
     * Plain certificates: certificate filter with the default certificate maker.
     */
    public static EntryBag<CertificateItem> newKeyStoreCertificateBag(KeyStoreProxyCreatorFactory.KeyStoreProxy keyStore, ProtectionParameterCreatorFactory.ProtectionParameterCreator protectionCreater, String password) throws KeyManagerException{
        return new BasicKeyStoreBag<CertificateItem>(keyStore, EntryFilterFactory.newKeyStoreCertEntryFilter(), protectionCreater, password, EntryMakerFactory.getCertMaker());
    }

    /**
     * Private keys with certificates; KeyStoreKeyBag so a password change re-protects each key
     * entry.
     */
    public static EntryBag<CertificateKeyItem> newKeyStoreKeyBag(KeyStoreProxyCreatorFactory.KeyStoreProxy keyStore, ProtectionParameterCreatorFactory.ProtectionParameterCreator protectionCreater, String password) throws KeyManagerException{
        return new KeyStoreKeyBag<CertificateKeyItem>(keyStore, EntryFilterFactory.newKeyStoreKeyEntryFilter(), protectionCreater, password, EntryMakerFactory.getPrivateKeyMaker());
    }

    /**
     * Secret keys use the same re-protecting bag as private keys, with the secret key filter and
     * maker.
     */
    public static EntryBag<SecretKeyItem> newKeyStoreSecretKeyBag(KeyStoreProxyCreatorFactory.KeyStoreProxy keyStore, ProtectionParameterCreatorFactory.ProtectionParameterCreator protectionCreater, String password) throws KeyManagerException{
        return new KeyStoreKeyBag<SecretKeyItem>(keyStore, EntryFilterFactory.newKeyStoreSecretKeyEntryFilter(), protectionCreater, password, EntryMakerFactory.getSecretKeyMaker());
    }

    /**
     * CMS bags reuse the generic filters but build CMS items; the key bag is a BasicKeyStoreBag,
     * so its password change does not rewrite entries.
     */
    public static EntryBag<CMSCertificateItem> newCMSKeyStoreCertificateBag(KeyStoreProxyCreatorFactory.KeyStoreProxy keyStore, ProtectionParameterCreatorFactory.ProtectionParameterCreator protectionCreater, String password) throws KeyManagerException{
        return new BasicKeyStoreBag<CMSCertificateItem>(keyStore, EntryFilterFactory.newKeyStoreCertEntryFilter(), protectionCreater, password, EntryMakerFactory.getCMSCertMaker());
    }

    public static EntryBag<CMSKeyItem> newCMSKeyStoreKeyBag(KeyStoreProxyCreatorFactory.KeyStoreProxy keyStore, ProtectionParameterCreatorFactory.ProtectionParameterCreator protectionCreater, String password) throws KeyManagerException{
        return new BasicKeyStoreBag<CMSKeyItem>(keyStore, EntryFilterFactory.newKeyStoreKeyEntryFilter(), protectionCreater, password, EntryMakerFactory.getCMSKeyMaker());
    }

    /**
     * PKCS#11 bags use the token-aware bag, which pairs keys with companion certificates and sets
     * the displayer on every item.
     */
    public static EntryBag<CertificateItem> newPKCS11CertificateBag(KeyStoreProxyCreatorFactory.KeyStoreProxy p11KeyStore, ProtectionParameterCreatorFactory.ProtectionParameterCreator protectionCreater, TypeDisplayerFactory.TypeDisplayer<Entry> typeDisplayer, String password) throws KeyManagerException{
        return new PKCS11ImplKeyStoreBag<CertificateItem>(p11KeyStore, EntryFilterFactory.newKeyStoreCertEntryFilter(), protectionCreater, typeDisplayer, password, EntryMakerFactory.getExtendedCertMaker());
    }

    /**
     * Uses the PKCS#11 key filter rather than the generic key filter used for file keystores.
     */
    public static EntryBag<CertificateKeyItem> newPKCS11KeyBag(KeyStoreProxyCreatorFactory.KeyStoreProxy p11KeyStore, ProtectionParameterCreatorFactory.ProtectionParameterCreator protectionCreater, TypeDisplayerFactory.TypeDisplayer<Entry> typeDisplayer, String password) throws KeyManagerException{
        return new PKCS11ImplKeyStoreBag<CertificateKeyItem>(p11KeyStore, EntryFilterFactory.newPKCS11KeyEntryFilter(), protectionCreater, typeDisplayer, password, EntryMakerFactory.getExtendedPrivateKeyMaker());
    }

    public static EntryBag<SecretKeyItem> newPKCS11SecretKeyBag(KeyStoreProxyCreatorFactory.KeyStoreProxy p11KeyStore, ProtectionParameterCreatorFactory.ProtectionParameterCreator protectionCreater, TypeDisplayerFactory.TypeDisplayer<Entry> typeDisplayer, String password) throws KeyManagerException{
        return new PKCS11ImplKeyStoreBag<SecretKeyItem>(p11KeyStore, EntryFilterFactory.newKeyStoreSecretKeyEntryFilter(), protectionCreater, typeDisplayer, password, EntryMakerFactory.getExtendedSecretKeyMaker());
    }

    /**
     * Requests live on the token as key entries picked out by the request filter; the wrapper
     * turns them into CertificateRequestKeyItem using the given provider.
     */
    public static EntryBag<CertificateRequestKeyItem> newPKCS11CertRequestBag(KeyStoreProxyCreatorFactory.KeyStoreProxy p11KeyStore, String provider, ProtectionParameterCreatorFactory.ProtectionParameterCreator protectionCreater, TypeDisplayerFactory.TypeDisplayer<Entry> typeDisplayer, String password) throws KeyManagerException{
        return new CertRequestAsKeyEntryBag
            (new PKCS11ImplKeyStoreBag<CertificateKeyItem>(p11KeyStore, 
                                                           EntryFilterFactory.newPKCS11CertificateRequestEntryFilter(), 
                                                           protectionCreater, 
                                                           typeDisplayer, 
                                                           password, 
                                                           EntryMakerFactory.getExtendedPrivateKeyMaker()),
             provider);
    }

    /**
     * Bag order is whatever order the selector built from the arguments, and it decides which bag
     * wins for a label held by more than one.
     */
    public static EntryBagFactory.EntryBag<Entry> newBagCollection(EntryBag<? extends Entry>... entryBags){
        return new CompoundEntryBag(SelectorFactory.getEntryBagCollectionSelector(entryBags));
    }


    /**
     * Exposes an EntryContainer as a bag of one entry class; every write operation throws
     * UnsupportedOperationException.
     */
    static class ReadonlyEntryContainerBag<T extends Entry> extends AbstractEntryContainerBag<T>{
        /**
         * Per instance, holding just the class given to the constructor.
         */
        private final List<Class<? extends Entry>> supportedTypes = new ArrayList<Class<? extends Entry>>();
        
    	public ReadonlyEntryContainerBag(EntryContainerFactory.EntryContainer<T> entryFile, Class<T> c) {
			super(entryFile);
			supportedTypes.add(c);
		}

		/**
		 * The unchecked exception escapes callers that catch only KeyManagerException, for example
		 * CompoundEntryBag.add routed here.
		 */
		public void add(T item) throws KeyManagerException {
			throw new UnsupportedOperationException("ReadonlyEntryContainerBag.add");
		}

		public void changePassword(CommandParameters params) throws KeyManagerException {
			throw new UnsupportedOperationException("ReadonlyEntryContainerBag.changePassword");
		}

		public void delete(String label) throws KeyManagerException {
			throw new UnsupportedOperationException("ReadonlyEntryContainerBag.delete");
		}

		public void delete(Entry entry) throws KeyManagerException {
			throw new UnsupportedOperationException("ReadonlyEntryContainerBag.delete");
		}

		public List<Class<? extends Entry>> getSupportedTypes() {
			return supportedTypes;
		}

		/**
		 * Nothing is cached here, so there is nothing to rebuild; staleness is reported by the
		 * container through needsRefresh.
		 */
		public void refresh() throws KeyManagerException {}

		/**
		 * Returns this bag only for the exact class given at construction, since List.contains
		 * compares Class objects with equals.
		 */
		public EntryBag<? extends Entry> getEntryBag(Class<? extends Entry> c) {
			if(this.getSupportedTypes().contains(c)){
                return this;
            }
            return null;
		}
    }
}
