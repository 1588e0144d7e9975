/*
 * Lists saved files as cards in a RecyclerView, each showing the file name and last-modified time,
 * and opens a tapped file in an external PDF viewer through a FileProvider content URI. The
 * adapter owns the file list and a Context. Each ViewHolder reads its current adapter position on
 * click and passes that File to openFile, which uses the Context to build the URI, start the
 * viewer and show toasts. setFileArray only swaps the list, so the caller must tell the
 * RecyclerView to refresh afterwards.
 */
package apps.jptud.scihub;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder> {
    /**
     * Used for the card colour lookup, the FileProvider authority, starting the viewer activity
     * and the toast text.
     */
    private Context context;
    /**
     * Backs every position: getItemCount reports its size, and both onBindViewHolder and onClick
     * index straight into it.
     */
    private  List<File> fileList;



    /**
     * RecyclerView Adapter together with CardViews for Saved Documents Folder
     */
    public  FolderAdapter(Context context, List<File> fileList) {
        this.context = context;
        this.fileList = fileList;
    }

    public List<File> getFileList(){
        return fileList;
    }
    /**
     * Arrays.asList returns a fixed-size list backed by the given array, so later changes to the
     * array's elements show through, and add or remove on the list throws.
     */
    public void  setFileArray(File [] pFileArray){
        fileList = Arrays.asList(pFileArray);
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself, while parent is
        // still passed so the layout's params are applied.
        View file_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_adapter, parent, false);
        return  new ViewHolder(file_view);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.titleTextView.setText(fileList.get(position).getName());
        // File.lastModified returns 0 for a missing file, which then formats as the epoch in the
        // device's time zone.
        holder.dateTextView.setText(getTimeStamp(fileList.get(position).lastModified()));


    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    /**
     * Inner, non-static class, so its click handlers can reach fileList, context and openFile of
     * the enclosing adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener, View.OnLongClickListener{

        public TextView titleTextView, dateTextView;
        public CardView cardView;



        /**
         *
         * Inflate View, from RecyclerView Folder Adapter, get ID´s
         * from views.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            titleTextView = (TextView) itemView.findViewById(R.id.fileTitleId);
            dateTextView = (TextView) itemView.findViewById(R.id.dateTextView);
            cardView = (CardView) itemView.findViewById(R.id.card_view_id);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * On every single CardView, open the PDF
         * at the selected position.
         */
        @Override
        public void onClick(View view) {
            // The position is read at click time, so it indexes the adapter's current list, not
            // the one present when the row was bound.
            int position = getAdapterPosition();
            openFile(fileList.get(position));


        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false below reports the long press as not consumed.
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.selected_card));
            Log.d("LongPress", "true");

            return false;
        }
    }

    /**
     * Builds an ACTION_VIEW intent; FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the
     * content URI without any storage permission of its own.
     */
    public void openFile(File file){
        Intent target_file = new Intent(Intent.ACTION_VIEW);
        target_file.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        target_file.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Log.d("position",String.valueOf(file.isFile()));

        // The authority is the package name followed by ".FileProvider" and has to match the
        // provider declared for the app; getUriForFile throws IllegalArgumentException for a file
        // outside that provider's configured paths.
        Uri fileURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".FileProvider", file);
        // The MIME type is always PDF, whatever the file's extension.
        target_file.setDataAndType(fileURI,"application/pdf");
        // Without a handler for the intent, startActivity throws ActivityNotFoundException, which
        // is turned into a short toast instead of a crash.
        try {
            context.startActivity(target_file);
        }catch (ActivityNotFoundException e){
            Toast.makeText(context, context.getString(R.string.no_pdf_app_text), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Formats in the default locale and time zone with a 24-hour clock and zero-padded fields,
     * from year down to seconds.
     */
    public String getTimeStamp(long time){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(new Date(time));
    }


}
