/*
 * Prints one gun's details as a single Letter-size page through the Android print framework.
 * printGun checks that the gun exists, doPrint starts a print job on KitKat or later, and
 * DetailsPrintAdapter renders the page. onLayout stores the attributes and reports one page.
 * onWrite then reads the gun again from GunRepository, draws a header band, seventeen label and
 * value rows and up to two images from MediaManager, and writes the PDF to the framework's file
 * descriptor. The adapter shares only two fields between calls: the attributes kept by onLayout,
 * and pdfDocument, which lives for one write.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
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
import android.widget.Toast;

import com.taltedor.firearmenator.data.MediaManager;

import java.io.FileOutputStream;
import java.io.IOException;

public class GunPrinter {

    /**
     * The repository is checked first so that no print job is started for a gun that is not
     * stored; onWrite checks again when it runs.
     */
    public static void printGun(Context context, String gunId) {
        Gun gun = GunRepository.getInstance().getGun(gunId);
        if(gun == null) {
            // no need to attempt if gun is not in db
            Toast.makeText(context, "Cannot print gun. Either gun does not exist or must be saved first.",
                    Toast.LENGTH_LONG).show();
        } else {
            doPrint(context, gunId);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void doPrint(Context context, String gunId) {

        // This runtime check is what protects older devices; @TargetApi only suppresses the
        // API-level lint warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Get a print manager instance
            PrintManager printManager = (PrintManager) context
                    .getSystemService(Context.PRINT_SERVICE);
            // Set job name, which will be displayed in the print queue
            String jobName = "Gun Details";
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            // Letter is the requested default media size; the attributes finally chosen reach the
            // adapter through onLayout.
            builder.setMediaSize(PrintAttributes.MediaSize.NA_LETTER);
            // Start a print job, passing in a PrintDocumentAdapter implementation
            // to handle the generation of a print document
            printManager.print(jobName, new DetailsPrintAdapter(context, gunId),
                    builder.build());
        } else {
            Toast.makeText(context, "Upgrade to Anrdroid KitKat for printing/pdf support",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renders one page into a PrintedPdfDocument. onLayout keeps the attributes; each onWrite makes
     * pdfDocument with them and closes and clears it, so a write may follow another write.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static class DetailsPrintAdapter
            extends PrintDocumentAdapter
    {
        private Context context;
        private PrintedPdfDocument pdfDocument;
        /**
         * Set by onLayout and read by onWrite, which relies on the framework calling onLayout
         * before any write.
         */
        private PrintAttributes attributes;
        private String gunId;

        public DetailsPrintAdapter(Context context, String gunId) {
            this.context = context;
            this.gunId = gunId;
        }

        /**
         * A fresh Paint is created for each header band, so styling one band does not carry over
         * to the next.
         */
        private Paint createPaint() {
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            return paint;
        }

        private String formatDate(long timestamp) {
            // Only Long.MIN_VALUE itself passes this test. It yields an empty string, and
            // drawField then prints the label alone.
            if(timestamp <= Long.MIN_VALUE)
                return "";
            return DateFormat.getMediumDateFormat(context).format(timestamp);
        }

        /**
         * Turns the paint that filled a black band into white, size 18, bold text for drawing on
         * top of that band.
         */
        protected void applyHeaderStyle(Typeface typeface, Paint paint) {
            paint.setColor(Color.WHITE);
            paint.setLinearText(true);
            paint.setTextSize(18);
            Typeface bold = Typeface.create(typeface, Typeface.BOLD);
            paint.setTypeface(bold);

        }

        /**
         * Labels start at x=48, and the value follows 5 units after the measured label width, so a
         * label 60 units wide puts its value at 113. A null or empty value leaves the label alone
         * on its line.
         */
        protected void drawField(String label, String value, Canvas canvas, Paint paint, int y) {
            int headerX = 48;
            canvas.drawText(label, headerX, y, paint);
            if(value != null && !value.isEmpty()) {
                float valueX = headerX + 5 + paint.measureText(label);
                canvas.drawText(value, valueX, y, paint);
            }
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle bundle) {
            // A cancelled layout is reported with onLayoutCancelled alone, with no document info.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            // Each write makes its document with the latest attributes.
            attributes = newAttributes;

            // The page count is fixed at 1 whatever the attributes, which matches the single page
            // onWrite draws.
            PrintDocumentInfo info = new PrintDocumentInfo
                    .Builder("Gun Details")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(1)
                    .build();

            // true tells the framework the layout changed, so it asks for a write with these
            // attributes.
            callback.onLayoutFinished(info, true);
        }

        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            Gun gun = GunRepository.getInstance().getGun(gunId);
            if(gun == null) {
                // Deleted meanwhile: the framework still needs an answer.
                callback.onWriteFailed("Gun not found");
                return;
            }
            // A new document is made for each write from the attributes stored by onLayout; it is
            // closed and cleared before this write returns.
            pdfDocument = new PrintedPdfDocument(context, attributes);

            // A missing image id or a failed decode leaves firstImage null, and the whole images
            // section is then skipped. A decoded bitmap goes through scaleToFit with 225 before
            // drawing.
            String imageId = MediaManager.getInstance().getFirstImageId("guns", gunId);
            Bitmap firstImage = null;
            if(imageId != null) {
                firstImage = MediaManager.getInstance().decodeMedia(imageId);
                if(firstImage != null)
                    firstImage = MediaManager.getInstance().scaleToFit(firstImage, 225, true);
            }
            Bitmap secondImage = null;

            // The loop runs once, for page 0, matching the count onLayout reported, and checks for
            // cancellation before the page starts.
            for (int i = 0; i < 1; i++) {
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    // On cancel the document is closed and cleared; a later write makes a new one.
                    pdfDocument.close();
                    pdfDocument = null;
                    return;
                }

                // Start the current page
                PdfDocument.Page currentPage = pdfDocument.startPage(i);

                // Draw page content
                Canvas pageContent = currentPage.getCanvas();
                Typeface sans = Typeface.SANS_SERIF;
                Paint headerPaint = createPaint();
                // The band is filled while the paint is still black, and applyHeaderStyle then
                // turns it white, so the title at baseline 36 is white on black inside the 18 to
                // 40 band.
                pageContent.drawRect(36, 18, 540, 40, headerPaint);
                applyHeaderStyle(sans, headerPaint);
                pageContent.drawText("FIREARM DETAILS", 48, 36, headerPaint);


                // the body text reuses the header paint
                Paint bodyPaint = headerPaint;
                // bodyPaint is the same object as headerPaint, so its color, typeface and size
                // must be reset here; left white, the body text would not show on the page.
                bodyPaint.setColor(Color.BLACK);
                bodyPaint.setTypeface(Typeface.create(sans, Typeface.NORMAL));
                bodyPaint.setTextSize(12);

                // Rows start at baseline 63 and step 20, so the seventeenth row (Notes) lands at
                // 63 + 16 × 20 = 383, above the images band that starts at 423.
                int y = 63;
                final int ystep = 20;
                drawField("Gun Name: ", gun.getName(), pageContent, bodyPaint, y);
                y += ystep;
                drawField("Manufacturer: ", gun.getManufacturer(), pageContent, bodyPaint, y);
                y += ystep;
                drawField("Model: ", gun.getModel(), pageContent, bodyPaint, y);
                y += ystep;
                drawField("Serial Number: ", gun.getSerialNumber(), pageContent, bodyPaint, y);
                y += ystep;
                drawField("Type: ", gun.getType(), pageContent, bodyPaint, y);
                y += ystep;
                drawField("Action: ", gun.getAction(), pageContent, bodyPaint, y);
                y += ystep;
                // Length, a space and the unit are joined into one string, so this value is never
                // empty and the row always prints its value.
                drawField("Barrel Length: ", String.valueOf(gun.getBarrelLength()) + " " + gun.getUnit(),
                        pageContent, bodyPaint, y);
                y += ystep;
                drawField("Finish: ", gun.getFinish(), pageContent, bodyPaint, y);
                y += ystep;
                drawField("Caliber/Gauge: ", gun.getCaliber(), pageContent, bodyPaint, y);
                y += ystep;
                drawField("Additional Caliber/Gauge: ", gun.getSecondaryCaliber(), pageContent, bodyPaint, y);
                y += ystep;
                drawField("Date Acquired: ", formatDate(gun.getDateAcquired()), pageContent, bodyPaint, y);
                y += ystep;
                drawField("Last Cleaning Date: ", formatDate(gun.getDateCleaned()), pageContent, bodyPaint, y);
                y += ystep;
                drawField("Cost: ", AppPreferences.getCurrencySymbol(context) + gun.getCost(), pageContent, bodyPaint, y);
                y += ystep;
                drawField("Current Value: ", AppPreferences.getCurrencySymbol(context) + gun.getValue(), pageContent, bodyPaint, y);
                y += ystep;
                drawField("Country of Manufacture: ", gun.getCountryOfManufacture(), pageContent, bodyPaint, y);
                y += ystep;
                drawField("Year of Manufacture: ", String.valueOf(gun.getYearOfManufacture()), pageContent, bodyPaint, y);
                y += ystep;
                drawField("Notes: ", String.valueOf(gun.getNotes()), pageContent, bodyPaint, y);

                // The images section is drawn only when a first image exists; only then is a
                // second image looked for among all the gun's image ids.
                if(firstImage != null) {
                    Paint imagesHeaderPaint = createPaint();
                    pageContent.drawRect(36, 423, 540, 443, imagesHeaderPaint);
                    applyHeaderStyle(sans, imagesHeaderPaint);
                    pageContent.drawText("IMAGES", 48, 438, imagesHeaderPaint);

                    RectF rect = new RectF();
                    rect.left = 36;
                    rect.top = 483;
                    // The destination rectangle has the bitmap's own width and height, so the
                    // image is drawn unstretched with its top-left corner at (36, 483).
                    rect.right = rect.left + firstImage.getWidth();
                    rect.bottom = rect.top + firstImage.getHeight();
                    pageContent.drawBitmap(firstImage, null, rect, imagesHeaderPaint);

                    String[] allImages = MediaManager.getInstance().listImageIds("guns", gunId);
                    if(allImages != null && allImages.length > 1) {
                        // The second id in the list is decoded and drawn at x=276, on the same top
                        // edge as the first image.
                        secondImage = MediaManager.getInstance().decodeMedia(allImages[1]);

                        if(secondImage != null) {
                            secondImage = MediaManager.getInstance().scaleToFit(secondImage, 225, true);

                            RectF secondRect = new RectF();
                            secondRect.left = 276;
                            secondRect.top = rect.top;
                            secondRect.right = secondRect.left + secondImage.getWidth();
                            secondRect.bottom = secondRect.top + secondImage.getHeight();
                            pageContent.drawBitmap(secondImage, null, secondRect, imagesHeaderPaint);
                        }
                    }

                }

                // Each started page must be finished before writeTo is called.
                pdfDocument.finishPage(currentPage);
            }

            try {
                pdfDocument.writeTo(new FileOutputStream(
                        destination.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                // finally closes and clears the document after both a successful write and an
                // IOException, so the next write starts with a fresh one.
                pdfDocument.close();
                pdfDocument = null;
            }

            callback.onWriteFinished(pageRanges);
        }
    }
}
