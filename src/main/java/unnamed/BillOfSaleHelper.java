/*
 * Produces a firearm bill of sale, either printed with data filled in or as a blank PDF.
 * startPrint saves the context and gun id in static fields, then passes a BillOfSalePrintAdapter
 * to the print framework. The adapter's onWrite later reads those fields to load the gun and its
 * seller and buyer identifications, and draws a single letter-size page. Before KitKat a toast is
 * shown instead of printing. showBlankBillDialog offers a bundled blank form, which is copied to a
 * file and opened in a PDF viewer. If no viewer exists, showNoPdfViewerDialog points the user to a
 * store listing. startPrint must run before the framework calls onWrite.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BillOfSaleHelper
{

    /**
     * Shared with the adapter. onWrite reads these only after startPrint has returned, so a later
     * startPrint changes which gun a pending job draws.
     */
    private static String gunId;
    private static Context appContext;

    /**
     * The negative button's empty listener just lets the dialog close. Only the positive button
     * acts, by opening the blank form.
     */
    public static void showBlankBillDialog(final Activity context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("View/Print a Bill of Sale");
        builder.setMessage("Upgrade your device to Android KitKat or newer to support printing Bill of Sale forms " +
                "automatically populated with buyer, seller, and gun data. With your current Android OS Version " +
                "a blank form is available.");

        builder.setPositiveButton("View/Print Blank Bill of Sale", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                BillOfSaleHelper.openBlankBillOfSale(context);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        builder.show();
    }

    public static void showNoPdfViewerDialog(final Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("No PDF Viewer Found");
        builder.setMessage("To view PDF files you must install a PDF Viewer app.");

        builder.setPositiveButton("Download Adobe Reader", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // A market: URI opens the store listing for a PDF viewer app.
                Uri address = Uri.parse("market://details?id=com.adobe.reader");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(address);
                context.startActivity(goToMarket);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        builder.show();
    }

    /**
     * Saves the context and id that the adapter reads later; it must run before any write.
     */
    public static void startPrint(Context context, String soldGunId)
    {
        appContext = context;
        gunId = soldGunId;

        printSaleDocument();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void printSaleDocument()
    {
        // The runtime check guards the KitKat-only print APIs; @TargetApi only silences the lint
        // warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            PrintManager printManager = (PrintManager) appContext.getSystemService(Context.PRINT_SERVICE);
            PrintAttributes.Builder attributes = new PrintAttributes.Builder();
            // The drawing in onWrite uses point coordinates sized for letter paper (612 by 792
            // points); content reaches x=540 and y=564.
            attributes.setMediaSize(PrintAttributes.MediaSize.NA_LETTER);

            // The framework then calls the adapter's onLayout and onWrite on its own schedule.
            printManager.print("Sell Gun", new BillOfSalePrintAdapter(), attributes.build());
        }
        else
        {
            Toast.makeText(appContext, "Upgrade to Anrdroid KitKat for printing/pdf support", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the bundled asset to a real file so an outside viewer can open it by file URI.
     * NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
     */
    private static void openBlankBillOfSale(Activity context)
    {
        try
        {
            InputStream in = context.getAssets().open("BillOfSaleBlank.pdf");
            File out = StreamUtils.copyToDir(context, in, "BillOfSale.pdf");

            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(Uri.fromFile(out), "application/pdf");
            target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(target);
        }
        catch (ActivityNotFoundException e)
        {
            // Thrown by startActivity when no app can show application/pdf.
            showNoPdfViewerDialog(context);
        }
        catch (IOException e)
        {
            // Copy failures are only logged; the user sees nothing.
            Log.e("GunSafe", e.getMessage(), e);
        }
    }

    /**
     * onLayout records the attributes and reports one page; onWrite builds, draws and writes the
     * PDF.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static class BillOfSalePrintAdapter extends PrintDocumentAdapter
    {
        private PrintedPdfDocument pdfDocument;
        private PrintAttributes attributes;

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle bundle)
        {
            // Checks for cancellation before storing anything, so a cancelled layout leaves the
            // previous attributes in place.
            if (cancellationSignal.isCanceled())
            {
                callback.onLayoutCancelled();
                return;
            }

            // Each onWrite makes its document with these attributes, draws into it and closes it,
            // so a write may follow another write without a new layout.
            this.attributes = newAttributes;
            PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder("Gun Sale");
            // Fixed at one page, to match the single pass of the loop in onWrite.
            int pages = 1;
            builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages);

            PrintDocumentInfo info = builder.build();
            // Passing true marks the layout as changed, so the framework asks for a write.
            callback.onLayoutFinished(info, true);
        }

        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback)
        {
            Gun gun;
            // The gun is fetched when the write happens, not when printing starts, so it reflects
            // the data at that moment.
            gun = GunRepository.getInstance().getGun(gunId);
            if (gun == null)
            {
                // Deleted meanwhile: the framework still needs an answer.
                callback.onWriteFailed("Gun not found");
                return;
            }
            // Relies on onLayout having set attributes; the framework always lays out before it
            // writes.
            this.pdfDocument = new PrintedPdfDocument(appContext, attributes);
            // Either identification may be null; its name and id lines are then left blank for
            // hand-filling.
            Identification seller = IdentificationStore.loadById(gun.getSellerId());
            Identification buyer = IdentificationStore.loadById(gun.getBuyerId());

            // A single pass for page index 0; cancellation is checked before any drawing.
            for (int i = 0; i < 1; i++)
            {
                if (cancellationSignal.isCanceled())
                {
                    callback.onWriteCancelled();
                    pdfDocument.close();
                    pdfDocument = null;
                    return;
                }

                PdfDocument.Page page = pdfDocument.startPage(i);
                Canvas canvas = page.getCanvas();
                Typeface font = Typeface.SANS_SERIF;
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
                // setFlags replaces the whole flag set, so after these two calls the paint carries
                // only ANTI_ALIAS_FLAG.
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                // Draws a black title band from x 36 to 540 and y 18 to 40; the white title text
                // is drawn on it at baseline 36.
                canvas.drawRect(36, 18, 540, 40, paint);

                paint.setColor(Color.WHITE);
                paint.setLinearText(true);
                paint.setTextSize(18);
                paint.setTypeface(Typeface.create(font, Typeface.BOLD));
                canvas.drawText("FIREARM BILL OF SALE", 48, 36, paint);

                paint.setColor(Color.BLACK);
                paint.setTypeface(Typeface.create(font, Typeface.NORMAL));
                paint.setTextSize(12);
                String dateStr = "Date of Sale: ";
                canvas.drawText(dateStr, 48, 63, paint);
                // Long.MIN_VALUE means no sale date. The date is printed only for larger values,
                // but the underline is always drawn so the date can be written in by hand.
                if (gun.getSaleDate()>Long.MIN_VALUE){
                    java.text.DateFormat df = DateFormat.getMediumDateFormat(appContext);
                    // The value starts 5 points after the label and the underline starts at the
                    // label's end. For example, a label measuring 70 gives an underline from x=118
                    // and text from x=123.
                    canvas.drawText(df.format(gun.getSaleDate()), 48 + 5 + paint.measureText(dateStr), 63, paint);
                }
                canvas.drawLine(48 + paint.measureText(dateStr), 64, 310, 64, paint);

                paint.setTypeface(Typeface.create(font, Typeface.BOLD));
                paint.setTextSize(14);
                canvas.drawText("Firearm Details", 36, 86, paint);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(36, 91, 540, 220, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(10);
                paint.setTypeface(Typeface.create(font, Typeface.NORMAL));

                // Each detail row has a label, an optional value and an underline up to x=500, one
                // point below the baseline; rows sit 30 points apart (121, 151, 181, 211).
                String makeStr = "Make: ";
                canvas.drawText(makeStr, 48, 121, paint);
                if (gun.getManufacturer() != null && !gun.getManufacturer().isEmpty())
                    canvas.drawText(gun.getManufacturer(), 53 + paint.measureText(makeStr), 121, paint);
                canvas.drawLine(48 + paint.measureText(makeStr), 122, 500, 122, paint);

                // The label has no trailing space, but positions are measured with "Model: " so
                // this row lines up with the others.
                String modelStr = "Model:";
                canvas.drawText(modelStr, 48, 151, paint);
                if (gun.getModel() != null && !gun.getModel().isEmpty())
                    canvas.drawText(gun.getModel(), 53 + paint.measureText("Model: "), 151, paint);
                canvas.drawLine(48 + paint.measureText("Model: "), 152, 500, 152, paint);

                canvas.drawText("Serial Number:", 48, 181, paint);
                if (gun.getSerialNumber() != null && !gun.getSerialNumber().isEmpty())
                    canvas.drawText(gun.getSerialNumber(), 53 + paint.measureText("Serial Number: "), 181, paint);
                canvas.drawLine(48 + paint.measureText("Serial Number: "), 182, 500, 182, paint);

                canvas.drawText("Sale Price:", 48, 211, paint);
                if (gun.getSalePrice() != null && !gun.getSalePrice().isEmpty())
                    canvas.drawText(PriceFormatter.formatPrice(gun.getSalePrice()), 53 + paint.measureText("Sale Price: "), 211, paint);
                canvas.drawLine(48 + paint.measureText("Sale Price: "), 212, 500, 212, paint);

                paint.setTypeface(Typeface.create(font, Typeface.BOLD));
                paint.setTextSize(14);
                // The seller section starts at y 248. Its lines are placed as offsets from 273,
                // the first affirmation baseline, with 10-point steps between affirmations and
                // 30-point steps between fields.
                canvas.drawText("Seller ", 36, 248, paint);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(36, 253, 540, 392, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(9);
                paint.setTypeface(Typeface.create(font, Typeface.ITALIC));
                canvas.drawText("Seller affirms: ", 48, 263, paint);
                paint.setTypeface(Typeface.create(font, Typeface.NORMAL));
                canvas.drawText("The seller has verified that the firearm details above are correct.", 63, 273, paint);
                canvas.drawText("The seller is the lawful owner of the firearm and has the legal right to sell the firearm.", 63, 273 + 10, paint);
                canvas.drawText("The seller has no knowledge of defects in the firearm.", 63, 273 + 20, paint);

                paint.setTextSize(10);
                canvas.drawText("Name: ", 48, 273 + 50, paint);
                if (seller != null)
                    canvas.drawText(seller.getName(), 53 + paint.measureText("Name: "), 273 + 50, paint);
                canvas.drawLine(48 + paint.measureText("Name: "), 273 + 51, 500, 273 + 51, paint);
                canvas.drawText("Identification: ", 48, 273 + 80, paint);
                if (seller != null)
                    canvas.drawText(((seller.getIdKind().isEmpty()) ? "" : "(" + seller.getIdKind() + ")   ") + seller.getIdValue(), 53 +
                            paint.measureText("Identification: "), 273 + 80, paint);
                canvas.drawLine(48 + paint.measureText("Identification: "), 273 + 81, 500, 273 + 81, paint);
                canvas.drawText("Signature: ", 48, 273 + 110, paint);
                canvas.drawLine(48 + paint.measureText("Signature: "), 273 + 111, 500, 273 + 111, paint);

                paint.setTypeface(Typeface.create(font, Typeface.BOLD));
                paint.setTextSize(14);
                // The buyer section starts at 273+147 = 420, and its box runs from 425 to 564
                // using the same row spacing as the seller section.
                canvas.drawText("Buyer ", 36, 273 + 147, paint);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(36, 273 + 152, 540, 564, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(9);
                paint.setTypeface(Typeface.create(font, Typeface.ITALIC));
                canvas.drawText("Buyer Affirms:", 48, 273 + 162, paint);
                paint.setTypeface(Typeface.create(font, Typeface.NORMAL));
                canvas.drawText("The buyer has verified that the firearm details above are correct.", 63, 273 + 172, paint);
                canvas.drawText("The buyer is not legally prohibited from taking possession of, owning, or buying the firearm.", 63, 273 + 172 + 10, paint);
                canvas.drawText("The buyer acknowledges that no warranty of any kind is offered by the seller for the firearm.", 63, 273 + 172 + 20, paint);

                paint.setTextSize(10);
                canvas.drawText("Name: ", 48, 273 + 222, paint);
                if (buyer != null)
                    canvas.drawText(buyer.getName(), 53 + paint.measureText("Name: "), 273 + 222, paint);
                canvas.drawLine(48 + paint.measureText("Name: "), 273 + 223, 500, 273 + 223, paint);
                canvas.drawText("Identification: ", 48, 273 + 252, paint);
                if (buyer != null)
                    canvas.drawText(((buyer.getIdKind().isEmpty()) ? "" : "(" + buyer.getIdKind() + ")   ") + buyer.getIdValue(), 53 + paint.measureText("Identification: "), 273 + 252, paint);
                canvas.drawLine(48 + paint.measureText("Identification: "), 273 + 253, 500, 273 + 253, paint);
                canvas.drawText("Signature: ", 48, 273 + 282, paint);
                canvas.drawLine(48 + paint.measureText("Signature: "), 273 + 283, 500, 273 + 283, paint);

                // The page must be finished before writeTo is called.
                pdfDocument.finishPage(page);
            }

            try
            {
                // The PDF is written into the descriptor the framework supplied.
                pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
            }
            catch (IOException e)
            {
                // The failure is reported here; the finally block still runs before the return.
                callback.onWriteFailed(e.toString());
                return;
            }
            finally
            {
                // Runs whether writeTo succeeds or fails, so the document is always closed; the
                // next onWrite makes a new one.
                pdfDocument.close();
                pdfDocument = null;
            }
            // Reports the requested page ranges as written, which here is always the single page.
            callback.onWriteFinished(pageRanges);
        }
    }
}
