/*
 * Lists every entry of the public Documents/SciHub folder, the same place downloads are saved, in
 * a vertical RecyclerView. The list is read once, when the activity is created, and handed with
 * this activity to FolderAdapter, which draws the cards.
 */
package apps.jptud.scihub;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*Saved documents: lists the files of the SciHub folder, tap one to open it.*/
public class Folder extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calles when the activity is first created
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);

        //the same folder the downloads are saved in
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + File.separator + "SciHub");
        List<File> fileList = new ArrayList<>();
        // listFiles() gives null when the folder is missing or can't be read, so the list then
        // stays empty instead of failing. Its entries include directories as well as files.
        if (dir.listFiles() != null) {
            fileList.addAll(Arrays.asList(dir.listFiles()));
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.folderRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FolderAdapter(this, fileList));
    }
}
