/*
 * Base for product detail screens. The product travels as a Parcelable in the fragment arguments
 * under PRODUCT_KEY: getProductArguments writes it and onCreate reads it back. Subclasses call
 * checkCloseView to show a closure notice and goToFragment to open a next screen that receives the
 * same arguments. The back handler also drives the activity's back action for screens opened with
 * the one-product flag.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.Persistent;
import ru.taltavia.faktura.jur.model.Product;
import ru.taltavia.faktura.jur.ui.BackInterface;
import ru.taltavia.faktura.jur.ui.view.ViewStateInterface;

public abstract class ProductDetailFragment extends DataDroidFragment implements BackInterface {

    protected static final String PRODUCT_KEY = "product_info_key";
    protected static final String ONE_PRODUCT_KEY = "one_prod_key";

    protected Product product;
    protected LinearLayout header;

    /**
     * Формируем аргументы для фрагмента продукта.
     *
     * @param product информация о продукте
     */
    public static Bundle getProductArguments(Persistent product) {
        Bundle args = new Bundle();
        args.putParcelable(PRODUCT_KEY, product);
        return args;
    }

    public static Product getProduct(Bundle args) {
        // The cast assumes the parcelable stored under PRODUCT_KEY is a Product, although
        // getProductArguments accepts any Persistent.
        return (Product) args.get(PRODUCT_KEY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        product = getProduct(getArguments());
    }

    @Override
    public boolean customBackBehaviour() {
        Bundle args = getArguments();
        // The flag is cleared before onBackPressed is called, so only the first back press on a
        // one-product screen is forwarded to the activity. Every call returns false.
        if (args != null && args.getBoolean(ONE_PRODUCT_KEY) && getActivity() != null) {
            args.putBoolean(ONE_PRODUCT_KEY, false);
            getActivity().onBackPressed();
        }
        return false;
    }

    @Override
    public ViewStateInterface getViewState() {
        return null;
    }

    /**
     * Добавляет сообщение для закрытого продукта.
     */
    protected void checkCloseView(View contentView) {
        String date = product.getCloseDate();
        if (TextUtils.isEmpty(date))
            return;

        // This step is reached only when the close date is non-empty. The stub is inflated in
        // place, so contentView must still hold the product_closed stub, and the inflated view
        // then takes the product_status_view id.
        View status = ((ViewStub) contentView.findViewById(R.id.product_closed)).inflate();
        TextView statusText = (TextView) status.findViewById(R.id.status_text);
        statusText.setText(getString(R.string.product_close_date, date));
        status.setId(R.id.product_status_view);
    }

    protected void goToFragment(Fragment f) {
        if (f == null || getActivity() == null)
            return;

        // The next fragment gets this fragment's own arguments, product included, so it reads the
        // same product.
        f.setArguments(getArguments());
        innerClick(f);
    }

    public LinearLayout getHeader() {
        return header;
    }
}
