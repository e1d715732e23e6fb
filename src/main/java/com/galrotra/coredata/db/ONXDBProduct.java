package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.ONXProductModel;
import com.galrotra.coredata.products.ONXProduct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Products database manager
 *
 */
 public class ONXDBProduct {
  //region Private members
  /**
   * Products cache [ProductID - Product instance]
   */
  private static Map<Integer, ONXProduct> cache = Collections.synchronizedMap(new HashMap<Integer, ONXProduct>());

  /**
   * Is the cache filled
   */
  private static volatile boolean isCacheFilled = false;

  /**
   * Tag
   */
  private static final String TAG = "ONXDBProduct";
  //endregion

  //region Interaction with database
  public static synchronized boolean updateProducts(final List<ONXProduct> products, final List<Integer> allActiveProductIDs, final ONXDBHelper coreDataDB)
   {
    // The whole batch runs in one transaction under the class lock, so deletes and upserts are
    // applied together. A SQLiteException is logged and reported as false instead of being thrown.
    boolean success =  true;
    try {
        coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
            @Override
            public Void execute() {

                updateProductsInternal(products, allActiveProductIDs, coreDataDB);

                return null;
            }
        });
    } catch (SQLiteException e) {
        success = false;
        Log.e(TAG, "Error updating products.", e);
        isCacheFilled = false;
        cache.clear();
    }
    return success;
  }

  public static boolean updateProduct(final ONXProduct product, final ONXDBHelper coreDataDB) {
      // Passing null for the active IDs skips the removal of products missing from the server
      // list, so only this one product is touched.
      return updateProducts(Arrays.asList(product), null, coreDataDB);
  }
  /**
   * Updates the Products database items with server's items.
   *
   * @param products the Products items to be merged with those in database.
   * @param allActiveProductIDs list of ids of all active product ids on server
   */
  private static void updateProductsInternal(List<ONXProduct> products, List<Integer> allActiveProductIDs, ONXDBHelper coreDB) {

      // if not prefilled then fill
      if (!isCacheFilled)
          fillCache(coreDB);

      // Delete non-existing products (if list of existing product IDs are provided)
      if (allActiveProductIDs != null) {
          // IDs are collected first and deleted afterwards because deleteProduct removes entries
          // from the cache, and removing them while iterating cache.values() would throw
          // ConcurrentModificationException.
          List<Integer> toDeleteIDs = new ArrayList<>();
          for (ONXProduct p : cache.values()) {
              if (!allActiveProductIDs.contains(p.getProductID())) {
                  toDeleteIDs.add(p.getProductID());
              }
          }
          // Delete products
          for (int pid : toDeleteIDs) {
              deleteProduct(pid, coreDB);
          }
      }

      // Update products data
      for (ONXProduct product : products) {

          switch (product.getUpdateType()) {
              case ONXObjectUpdateTypeCreate:
              case ONXObjectUpdateTypeUpdate:
              case ONXObjectUpdateTypePartial:
                  // Get values for update or insert to Products table
                  ContentValues bundleValues = getContentValuesForProduct(product);

                  // Try to do an update - Product with this ID has been already inserted
                  //
                  boolean rowsUpdated = (coreDB.update("Products", bundleValues, "ProductID = ?", new String[]{Integer.toString(product.getProductID())}) > 0);
                  // A product is updated in place when its ID already exists, and inserted only
                  // when no row matched. Partial updates go through the same path, so every column
                  // is overwritten.
                  if (!rowsUpdated) {
                      // Insert new product
                      coreDB.insertOrThrow(
                              "Products",
                              null,
                              bundleValues
                      );
                  }

                  // Delete from bundles
                  deleteFromProductBundles(product.getProductID(), coreDB);

                  // Process the Bundle IDs
                  //
                  for (int bundleID : product.getBundleIDs()) {

                      // Map product ID with Bundle ID in database
                      ContentValues map = new ContentValues(2);
                      map.put("ProductID", product.getProductID());
                      map.put("BundleID", bundleID);
                      coreDB.insertOrThrow("ProductBundles", null, map);

                  }

                  // Add into cache
                  cache.put(product.getProductID(), product);
                  break;
              case ONXObjectUpdateTypeDelete:
                  deleteProduct(product.getProductID(), coreDB);
                  break;
              default:
                  break;
          }
      }
  }

  /**
   * Deletes product from database
   * @param productID the product ID
   * @param coreDataDB the Core Data database object
   */
  private static void deleteProduct(int productID, ONXDBHelper coreDataDB) {

      // Deleting an unknown ID leaves the cache unchanged and deletes zero rows. The product's
      // rows are removed from Products, ProductBundles and MembershipProducts.
      cache.remove(productID);

      coreDataDB.delete("Products", "ProductID = ?", new String[]{Integer.toString(productID)});

      deleteFromProductBundles(productID, coreDataDB);

      deleteFromMembershipProducts(productID, coreDataDB);

  }

  /**
   * Deletes all rows from the product bundles table for the input product ID
   * @param productID product ID to be deleted
   * @param coreDataDB the Core Data database object
   * @return the count of rows deleted
   */
  private static int deleteFromProductBundles(int productID, ONXDBHelper coreDataDB) {

     return coreDataDB.delete("ProductBundles", "ProductID = ?", new String[]{Integer.toString(productID)});

  }

  /**
   * Deletes all rows from the membership products table for the input product ID
   * @param productID product ID to be deleted
   * @param coreDataDB the Core Data database object
   * @return the count of rows deleted
   */
  private static int deleteFromMembershipProducts(int productID, ONXDBHelper coreDataDB) {

      return coreDataDB.delete("MembershipProducts", "ProductID = ?", new String[]{Integer.toString(productID)});

  }

  /**
   * Gets the product with the input product ID.
   *
   * @param productID the product ID.
   * @return the {@link ONXProduct}'s object instance
   */
  public static ONXProduct getProductWithProductID(int productID, ONXDBHelper coreDataDB) {

      // if not prefilled then fill
      if (!isCacheFilled)
          fillCache(coreDataDB);

      ONXProduct prod = cache.get(productID);
      // Returns null when the product is not cached.
      if (null == prod)
          Log.d("Product", "Product not found "+Integer.toString(productID));
      return prod;
  }

  public static List<ONXProduct> getProducts(ONXDBHelper coreDataDB) {
      // if not prefilled then fill
      if (!isCacheFilled)
          fillCache(coreDataDB);

      // Returns a new list, so callers can change it without touching the cache. The order follows
      // the hash map, not Position.
      return new ArrayList<ONXProduct>(cache.values());
  }

  /**
   * Parse a result of the 'bundle-product' map table
   *
   * @param c    the cursor to use
   * @param products the products to add the bundle ID to
   */
  private static void parseProductBundleResult(List<ONXProduct> products, Cursor c) {

      int productID = c.getInt(0);
      int bundle_id = c.getInt(1);

      for (ONXProduct product : products) {

          if (product.getProductID() == productID) {

              List<Integer> bundles = product.getBundleIDs();
              // Products built from a cursor may have no bundle list yet, so one is created on the
              // first bundle row.
              if(bundles == null) {
                 bundles = new ArrayList<>();
                  product.setBundleIDs(bundles);
              }

              bundles.add(bundle_id);
          }
      }
  }

  /**
   * Gets the Products IDs for the input region IDs.
   *
   * @param regionIDs the region IDs collection.
   * @return the product IDs
   */
  public static List<Integer> getProductIDsWithRegionIDs(final Collection<Integer> regionIDs,
                                                         final boolean excludeItemsWithoutRegion,
                                                         final ONXDBHelper coreDataDB) {

      List<Integer> productIDs = coreDataDB.getCursor(
              "SELECT ProductID, RegionUID FROM Products ORDER BY Position",
              null,
              new DatabaseHelper.CursorFill<List<Integer>>() {
                  @Override
                  public List<Integer> FillByCursor(Cursor cur) {

                      List<Integer> selectedProductIDs = new ArrayList<>();

                      if (cur.moveToFirst()) {
                          do {
                              int productID = cur.getInt(0);
                              // RegionUID is checked with isNull so that a product without a
                              // region is not read as a numeric region ID. Products without a
                              // region are included unless excludeItemsWithoutRegion is set.
                              if (cur.isNull(1)) { // -- the product does not have region assigned
                                  if (!excludeItemsWithoutRegion) {
                                      // add products with no region
                                      selectedProductIDs.add(productID);
                                  }
                              } else {
                                  int regionID = cur.getInt(1);
                                  // regionIDs is consulted only for rows that have a region. The
                                  // result keeps the Position order from the query.
                                  if (regionIDs.contains(regionID)) {
                                      // add products with region in one of the regions selected
                                      selectedProductIDs.add(productID);
                                  }
                              }
                          } while (cur.moveToNext());
                      }

                      return selectedProductIDs;
                  }
              });

      return productIDs;
  }

  /**
   * Updates product expiration warning property in database
   * @param product the product to be updated
   * @param db the database handler
   */
  public static void updateProductExpirationWarning(ONXProduct product, ONXDBHelper db) {

      ContentValues map = new ContentValues();
      map.put("ShowExpirationWarning", product.isShowExpirationWarning());
      db.update("Products", map, "ProductID = ?", new String[]{Integer.toString(product.getProductID())});

      // The cache is filled before it is read, so the flag just written to the row is also set on
      // the cached instance.
      if (!isCacheFilled)
          fillCache(db);
      cache.get(product.getProductID()).setShowExpirationWarning(product.isShowExpirationWarning());
  }

  /**
   * Gets initial values for DB insert/update action.
   *
   * @return the values to be inserted/updated.
   */
  private static ContentValues getContentValuesForProduct(ONXProduct product) {

      ContentValues initialValues = new ContentValues();

      initialValues.put("ProductID", product.getProductID());
      // The model is stored as its numeric id and read back through ONXProductModel.fromValue.
      initialValues.put("ProductModel", product.getProductModel().getId());
      initialValues.put("Name", product.getName());
      initialValues.put("Description", product.getDesc());
      initialValues.put("CategoryName", product.getCategoryName());
      initialValues.put("Position", product.getPosition());
      initialValues.put("StateCode", product.getStateCode());
      // Booleans are stored as integers through ONXDBUtils and read back with intToBoolean in
      // productFromCursor.
      initialValues.put("Enabled", ONXDBUtils.booleanToInt(product.isEnabled()));
      initialValues.put("InAppProductIdentifier", product.getInAppProductIdentifier(false));
      initialValues.put("SubscriptionMonths", product.getSubscriptionMonths());
      initialValues.put("SubscriptionDays", product.getSubscriptionDays());
      initialValues.put("AvailableForPurchase", ONXDBUtils.booleanToInt(product.isAvailableForPurchase()));
      // Every create, update or partial update writes true to this column, whatever the incoming
      // product holds.
      initialValues.put("ShowExpirationWarning", true); // -- show expiration warning by default
      // The date is written as ISO 8601 text, and productFromCursor parses the same format back.
      initialValues.put("DateUpdated", TSFormatHelper.DateFormat.GetISO8601(product.getDateUpdated()));
      initialValues.put("RegionUID", product.getRegionUID());
      initialValues.put("ThumbnailLink", product.getThumbnailLink());

      return initialValues;
  }
  //endregion

  //region Cursor functions
  /**
   * Fill product cache with all products and their bundle IDs
   *
   * @param coreDB the core data database
   */
  private static synchronized void fillCache(ONXDBHelper coreDB) {

      // if not prefilled then fill
      if (!isCacheFilled) {

          // Parse products
          boolean filled = (coreDB.getCursor(
                  "SELECT ProductID, ProductModel, Name, Description, CategoryName, Position, StateCode, Enabled, InAppProductIdentifier, SubscriptionMonths, SubscriptionDays, AvailableForPurchase, ShowExpirationWarning, DateUpdated, RegionUID, ThumbnailLink FROM Products",
                  null,
                  new DatabaseHelper.CursorFill<Boolean>() {
                      @Override
                      public Boolean FillByCursor(Cursor cursor) {

                          if (cursor.moveToFirst()) {
                              do {
                                  ONXProduct p = productFromCursor(cursor);
                                  // Add product into cache
                                  cache.put(p.getProductID(), p);
                              } while (cursor.moveToNext());
                          }
                          return true;
                      }
                  }));

          // get bundles for each product
          if(!cache.isEmpty()){
              coreDB.getCursor(
                      "SELECT ProductID, BundleID FROM ProductBundles",
                      null,
                      new DatabaseHelper.CursorFill<Void>() {
                          @Override
                          public Void FillByCursor(Cursor cursor) {

                              if (cursor.moveToFirst()) {
                                  do {
                                      // Parse bundle
                                      parseProductBundleResult(new ArrayList<>(cache.values()), cursor);
                                  } while (cursor.moveToNext());
                              }
                              return null;
                          }
                      });
          }
          isCacheFilled = filled;
      }
  }

  /**
   * Column indexes must match the SELECT order in fillCache, so adding or reordering a column
   * means changing both places.
   */
  private static ONXProduct productFromCursor(Cursor cursor) {
      ONXProduct p = new ONXProduct();

      p.setProductID(cursor.getInt(0));
      p.setProductModel(ONXProductModel.fromValue(cursor.getInt(1)));
      p.setName(cursor.isNull(2) ? null : cursor.getString(2));
      p.setDesc(cursor.isNull(3) ? null : cursor.getString(3));
      p.setCategoryName(cursor.isNull(4) ? null : cursor.getString(4));
      p.setPosition(cursor.getInt(5));
      p.setStateCode(cursor.isNull(6) ? null : cursor.getString(6));
      p.setEnabled(ONXDBUtils.intToBoolean(cursor.getInt(7)));
      p.setInAppProductIdentifier(cursor.isNull(8) ? null : cursor.getString(8));
      p.setSubscriptionMonths(cursor.getInt(9));
      p.setSubscriptionDays(cursor.getInt(10));
      p.setAvailableForPurchase(ONXDBUtils.intToBoolean(cursor.getInt(11)));
      p.setShowExpirationWarning(ONXDBUtils.intToBoolean(cursor.getInt(12)));
      p.setDateUpdated(TSFormatHelper.DateFormat.GetISO8601(cursor.getString(13)));
      p.setRegionUID(cursor.isNull(14) ? null : cursor.getInt(14));
      p.setThumbnailLink(cursor.isNull(15) ? null : cursor.getString(15));

      return p;
  }
  //endregion
}
