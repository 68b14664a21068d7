/*
 * Collects the details of a gun sale (seller and buyer with their id kind and id value, price,
 * date and notes) and hands them back to the calling activity on this activity's own intent.
 * onCreate applies the text size, reads GUN_ID, fills the form from the stored gun, and only then
 * attaches four TextWatchers that autofill party fields from IdentificationStore as the user
 * types. Leaving through the done action or the bill-of-sale path first saves both parties and
 * puts their ids and the sale fields on the intent. The up button leaves with RESULT_CANCELED and
 * no extras.
 */
package com.taltedor.firearmenator;

import android.content.Intent;
import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import unnamed.AppPreferences;
import unnamed.Gun;
import unnamed.GunRepository;
import unnamed.Identification;
import unnamed.IdentificationStore;

public class SellGunActivity extends AbstractFragmentActivity
{
    /**
     * The type of item we are displaying on the screen.
     * @return Type of item we are working with.
     */
    @Override
    protected String getOwnerId()
    {
        return "identification";
    }

    /**
     * Builds a seller and a buyer from the form, saves each under the current item id with its
     * role, and puts the returned ids plus price, date and notes on getIntent(). Callers must run
     * this before setResult, because the result carries that same intent.
     */
    private void putSaleExtras()
    {
        Identification seller = new Identification();
        seller.setName(getTextById(R.id.seller_name));
        seller.setIdKind(getTextById(R.id.seller_id_kind));
        seller.setIdValue(getTextById(R.id.seller_id_value));

        Identification buyer = new Identification();
        buyer.setName(getTextById(R.id.buyer_name));
        buyer.setIdKind(getTextById(R.id.buyer_id_kind));
        buyer.setIdValue(getTextById(R.id.buyer_id_value));

        // The extras carry the ids returned by the store, not the typed names, so the caller reads
        // the parties back through IdentificationStore.
        String sellerId = IdentificationStore.saveIdentification(seller, getCurrentItemId(), IdentificationStore.Role.SELLER);
        String buyerId = IdentificationStore.saveIdentification(buyer, getCurrentItemId(), IdentificationStore.Role.BUYER);

        getIntent().putExtra("EXTRA_SELLER_ID", sellerId);
        getIntent().putExtra("EXTRA_BUYER_ID", buyerId);
        getIntent().putExtra("EXTRA_PRICE", getTextById(R.id.sold_price));
        // The date travels as epoch milliseconds from the date field, not as formatted text.
        getIntent().putExtra("EXTRA_DATE", getDateMillisById(R.id.date_sold_id));
        getIntent().putExtra("EXTRA_NOTES", getTextById(R.id.sell_gun_notes));
    }

    /**
     * Runs after each edit of the seller name. When the store resolves the typed name to a seller
     * for this gun, it copies that seller's name, id kind and id value into the form.
     */
    class SellerNameWatcher implements TextWatcher
    {
        private SellerNameWatcher()
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // See if we can match the seller to a person.
            String name = s.toString();
            Identification seller = IdentificationStore.resolveIdentification(name, getCurrentItemId(), IdentificationStore.Role.SELLER);
            if( seller != null ) {
                // Each field is written only when it differs from the stored value. A second pass
                // of this watcher, fired by its own write to seller_name, then finds nothing left
                // to change.
                if( !seller.getName().equals(name) ) {
                    setTextById(R.id.seller_name, seller.getName());
                }
                if( !seller.getIdKind().equals(getTextById(R.id.seller_id_kind)) ) {
                    setTextById(R.id.seller_id_kind, seller.getIdKind());
                }
                if( !seller.getIdValue().equals(getTextById(R.id.seller_id_value)) ) {
                    setTextById(R.id.seller_id_value, seller.getIdValue());
                }
            }
        }
    }

    /**
     * Buyer counterpart of SellerNameWatcher: fills in the matched buyer's stored name, id kind and
     * id value.
     */
    class BuyerNameWatcher implements TextWatcher
    {
        private BuyerNameWatcher()
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // See if we can match the buyer to a person.
            String name = s.toString();
            // Same lookup as the seller watcher, but with the BUYER role, so a person's seller
            // record is not offered as a buyer.
            Identification buyer = IdentificationStore.resolveIdentification(name, getCurrentItemId(), IdentificationStore.Role.BUYER);
            if( buyer != null ) {
                if( !buyer.getName().equals(name) ) {
                    setTextById(R.id.buyer_name, buyer.getName());
                }
                if( !buyer.getIdKind().equals(getTextById(R.id.buyer_id_kind)) ) {
                    setTextById(R.id.buyer_id_kind, buyer.getIdKind());
                }
                if( !buyer.getIdValue().equals(getTextById(R.id.buyer_id_value)) ) {
                    setTextById(R.id.buyer_id_value, buyer.getIdValue());
                }
            }
        }
    }

    /**
     * Runs after each edit of the seller id kind. It fills in the seller id value stored for the
     * current name and this kind, then narrows the suggestions of the buyer id kind field.
     */
    class SellerIdKindWatcher implements TextWatcher
    {
        private SellerIdKindWatcher()
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String idKind = s.toString();
            String name = getTextById(R.id.seller_name);
            // With no seller name there is nothing to look up, so the id value is left as typed.
            if( !name.isEmpty() ) {
                String idValue = IdentificationStore.lookupValue(name, idKind, getCurrentItemId(), IdentificationStore.Role.SELLER);
                // A null from lookupValue means no stored value for this name and kind; the typed
                // id value is kept.
                if( idValue != null && !idValue.equals(getTextById(R.id.seller_id_value)) ) {
                    setTextById(R.id.seller_id_value, idValue);
                }
            }
            // This runs even when the name is empty. Each edit of the seller kind replaces the
            // buyer kind suggestions with kindsWith of the seller's kind.
            setItemsById(R.id.buyer_id_kind, IdentificationStore.kindsWith(idKind));
        }
    }

    /**
     * Mirror of SellerIdKindWatcher for the buyer. It fills the buyer id value and narrows the
     * seller id kind suggestions.
     */
    class BuyerIdKindWatcher implements TextWatcher
    {
        private BuyerIdKindWatcher()
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String idKind = s.toString();
            String name = getTextById(R.id.buyer_name);
            if( !name.isEmpty() ) {
                String idValue = IdentificationStore.lookupValue(name, idKind, getCurrentItemId(), IdentificationStore.Role.BUYER);
                if( idValue != null && !idValue.equals(getTextById(R.id.buyer_id_value)) ) {
                    setTextById(R.id.buyer_id_value, idValue);
                }
            }
           // Runs even with an empty buyer name, so each buyer kind edit resets the seller kind
           // suggestions.
           setItemsById(R.id.seller_id_kind, IdentificationStore.kindsWith(idKind));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        // Set the text size of this page from preferences.
        //
        if( !isUnlocked() ) {
            // The user has not entered credentials; return immediately.
            return;
        }

        // The text-size style is applied to the theme before setContentView, so the inflated views
        // pick it up.
        Theme theme = getTheme();
        AppPreferences.TextSize textSize = AppPreferences.getTextSize(this);
        theme.applyStyle(textSize.getStyleResId(), true);

        setContentView(R.layout.sell_gun_view);

        // Enable the up button.
        android.app.ActionBar bar = getActionBar();
        // The up button is handled in onMenuItemSelected, which cancels without extras.
        bar.setDisplayHomeAsUpEnabled(true);

        // Both name fields share one suggestion list, and both id kind fields start from the full
        // list of kinds; the kind watchers later narrow the kind lists.
        setItemsById(R.id.seller_name, IdentificationStore.names());
        setItemsById(R.id.seller_id_kind, IdentificationStore.kinds());
        setItemsById(R.id.buyer_name, IdentificationStore.names());
        setItemsById(R.id.buyer_id_kind, IdentificationStore.kinds());

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // This must come before loadSaleFields and the watchers, because both read
        // getCurrentItemId().
        setItemId(bundle.getString("GUN_ID"));

        // The form is filled before any watcher is attached, so loading the stored values does not
        // trigger the autofill lookups.
        loadSaleFields();

        // Implement autocomplete behavior.
        EditText seller = (EditText)findViewById(R.id.seller_name);
        seller.addTextChangedListener(new SellerNameWatcher());

        EditText sellerIdKind = (EditText)findViewById(R.id.seller_id_kind);
        sellerIdKind.addTextChangedListener(new SellerIdKindWatcher());

        EditText buyer = (EditText)findViewById(R.id.buyer_name);
        buyer.addTextChangedListener(new BuyerNameWatcher());

        EditText buyerIdKind = (EditText)findViewById(R.id.buyer_id_kind);
        buyerIdKind.addTextChangedListener(new BuyerIdKindWatcher());
    }

    /**
     * Load the values of the form from the gun.
     */
    private void loadSaleFields()
    {
        // Fills the form from the gun. Parties are looked up only for a sold gun. A seller is
        // looked up only when getSellerId is non-null, and a buyer only when getBuyerId is non-null.
        // Each falls back to the repository's default party when none is found for this gun.
        Gun gun = GunRepository.getInstance().getGun(getCurrentItemId());
        // Parties and notes load only for a sold gun. For an unsold gun those fields keep their
        // layout defaults, while price and date below are still filled.
        if( gun.isSold() ) {
            Identification seller = null;
            Identification buyer = null;

            // A non-null seller id only gates the lookup. The record itself is found by gun id and
            // role.
            if( gun.getSellerId() != null ) {
                seller = IdentificationStore.findByGunAndRole(gun.getId(), IdentificationStore.Role.SELLER);
            }

            if( gun.getBuyerId() != null ) {
                buyer = IdentificationStore.findByGunAndRole(gun.getId(), IdentificationStore.Role.BUYER);
            }

            if( seller == null ) {
                seller = IdentificationStore.getSeller();
            }

            if( buyer == null ) {
                buyer = IdentificationStore.getBuyer();
            }

            // Both the gun's record and the default may be null; the fields are then left
            // untouched.
            if( seller != null ) {
                setTextById(R.id.seller_name, seller.getName());
                setTextById(R.id.seller_id_kind, seller.getIdKind());
                setTextById(R.id.seller_id_value, seller.getIdValue());
            }

            if( buyer != null ) {
                setTextById(R.id.buyer_name, buyer.getName());
                setTextById(R.id.buyer_id_kind, buyer.getIdKind());
                setTextById(R.id.buyer_id_value, buyer.getIdValue());
            }

            if(gun.getSaleNotes() != null) {
                setTextById(R.id.sell_gun_notes, gun.getSaleNotes());
            }
        }

        // Fall back to other stored values when no sale price is set.
        String soldPrice;
        // The price falls back in order: sale price if set and non-empty, then value if non-empty,
        // then cost. For example, a null sale price, an empty value and a cost of "400" give
        // "400".
        if( gun.getSalePrice() != null && !gun.getSalePrice().isEmpty() ) {
            soldPrice = gun.getSalePrice();
        } else if( !gun.getValue().isEmpty() ) {
            soldPrice = gun.getValue();
        } else {
            soldPrice = gun.getCost();
        }
        setTextById(R.id.sold_price, soldPrice);

        // Default the sale date to today when none is recorded.
        long dateSold = gun.getSaleDate();
        if( dateSold == 0 ) {
            dateSold = System.currentTimeMillis();
        }
        setDateMillisById(R.id.date_sold_id, dateSold);

        // Focus starts on the seller name, the field whose watcher drives the rest of the seller
        // autofill.
        View view = findViewById(R.id.seller_name);
        view.requestFocus();
    }

    /**
     * Clear out the fields of the form.
     */
    private void clearSaleFields()
    {
        // Names are cleared before the id kinds, so the id-kind watchers find an empty name and
        // skip the value lookup.
        setTextById(R.id.seller_name, "");
        setTextById(R.id.seller_id_kind, "");
        setTextById(R.id.seller_id_value, "");
        setTextById(R.id.buyer_name, "");
        setTextById(R.id.buyer_id_kind, "");
        setTextById(R.id.buyer_id_value, "");
        setTextById(R.id.sell_gun_notes, "");
        setTextById(R.id.sold_price, "");
        // The date is reset to now rather than emptied, the same default that loadSaleFields uses
        // when no date is stored.
        setDateMillisById(R.id.date_sold_id, System.currentTimeMillis());
    }

    // Slot the items into the action bar.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sell_gun, menu);
        return true;
    }

    /**
     * Only the home item is handled here. It finishes with RESULT_CANCELED and puts no extras, so
     * nothing is saved.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
        }

        // super is called for every item, including home. Activity passes options items on to
        // onOptionsItemSelected, where the remaining actions are handled.
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Handle the menu buttons on the action bar.
     *
     * @param item The item that was selected.
     * @return Boolean indicating if the selection should be absorbed by this method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            // Takes the same path as createBillOfSale: it saves the parties and returns RESULT_OK.
            case R.id.action_print_bill_of_sale:
            {
                createBillOfSale(null);
                return true;
            }

            case R.id.action_clear:
            {
                clearSaleFields();
                return true;
            }

            // Saves the parties and returns the extras, but with RESULT_CANCELED. The bill-of-sale
            // path returns RESULT_OK with the same extras, so only the result code tells the
            // caller which path was taken.
            case R.id.action_done:
            {
                putSaleExtras();
                setResult(RESULT_CANCELED, getIntent());
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The view argument is not read; the menu path passes null. Returns RESULT_OK with the sale
     * extras and closes the activity.
     */
    public void createBillOfSale(View view)
    {
        putSaleExtras();
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
