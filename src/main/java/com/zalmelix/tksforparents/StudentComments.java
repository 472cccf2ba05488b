package com.zalmelix.tksforparents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one child's comments, read from the "Child" argument. The cached list is shown first. The
 * server is asked only when there is no cache, or when the cache is older than 30 minutes
 * (1000*60*30 = 1,800,000 ms).
 */
public class StudentComments extends Fragment
{
	// Declare Variables
	protected View vRoot;
	protected Context cActivity;
	protected Snackbar objSnackbar;
	protected RecyclerView rvComments;
	protected ArrayList<Comment> alComments;
	protected CommentsAdapter objAdapter;
	protected Child objChild;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		vRoot = inflater.inflate(R.layout.student_comments, container, false);

		// Initialization
		objChild = (Child)getArguments().getSerializable("Child");
		// Indefinite, so it stays up until applyComments or onPause dismisses it. Both loaders
		// reuse and restyle this one instance.
		objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
		cActivity = getContext();

		// Get the Layout
		final CollapsingToolbarLayout ctLayout = vRoot.findViewById(R.id.ctLayout);
		// Kept blank while expanded so the name only appears in the toolbar once collapsed, since
		// the header already shows it.
		ctLayout.setTitle(" ");

		// Handle the Toolbar
		AppBarLayout abLayout = vRoot.findViewById(R.id.abLayout);
		abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener(){
			boolean titleShown = false;
			int totalScrollRange = -1;

			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset){
				if(totalScrollRange == -1)
					totalScrollRange = appBarLayout.getTotalScrollRange();

				// The offset is 0 when fully expanded and minus the total scroll range once fully
				// collapsed, which is when the name shows.
				if(totalScrollRange + verticalOffset == 0)
				{
					ctLayout.setTitle(objChild.sName);
					titleShown = true;
				}
				else
				{
				    // Only resets once after being shown, not on every offset callback.
				    if(titleShown)
				    {
					    ctLayout.setTitle(" ");
						titleShown = false;
					}
				}
			}
		});
		
		// Initialize the Child Details
		TextView tvStudentName = ctLayout.findViewById(R.id.tvStudentName);
		tvStudentName.setText(objChild.sName);
		TextView tvStudentRegNo = ctLayout.findViewById(R.id.tvStudentRegNo);
		tvStudentRegNo.setText("# "+objChild.sRegistrationNo);
		TextView tvClassSection = ctLayout.findViewById(R.id.tvClassSection);
		tvClassSection.setText(objChild.sClass+" ("+objChild.sSection+")");
		CircularImageView civPicture = ctLayout.findViewById(R.id.civPicture);
		// The signature is keyed on the picture URL, so Glide caches per URL. Any gender other
		// than "Male" gets the female placeholder.
		GlideApp.with(getActivity()).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.5f).placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into(civPicture);
		// Status is matched case-insensitively and must equal the stored value exactly. Anything
		// unmatched falls through to the orange branch.
		if(objChild.sStatus.equalsIgnoreCase("Withdrawan"))
		{
			LinearLayout llSeparator = ctLayout.findViewById(R.id.llSeparator);
			llSeparator.setBackgroundColor(Color.parseColor("#1e2830"));
			civPicture.setBorderColor(Color.parseColor("#1e2830"));
			ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
		}
		// If the Child has Graduated
		else if(objChild.sStatus.equalsIgnoreCase("Graduated"))
		{
			LinearLayout llSeparator = ctLayout.findViewById(R.id.llSeparator);
			llSeparator.setBackgroundColor(Color.parseColor("#00bb00"));
			civPicture.setBorderColor(Color.parseColor("#00bb00"));
			ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
		}
		// Else If the Child is a Defaulter
		else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
		{
			LinearLayout llSeparator = ctLayout.findViewById(R.id.llSeparator);
			llSeparator.setBackgroundColor(Color.parseColor("#bb0000"));
			civPicture.setBorderColor(Color.parseColor("#bb0000"));
			ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
		}
		// Else the Child is Active
		else
		{
			LinearLayout llSeparator = ctLayout.findViewById(R.id.llSeparator);
			llSeparator.setBackgroundColor(Color.parseColor("#e96800"));
			civPicture.setBorderColor(Color.parseColor("#e96800"));
			ctLayout.setContentScrimColor(Color.parseColor("#e96800"));
		}
		
		// Prepare the List
		rvComments = vRoot.findViewById(R.id.rvComments);
		alComments = new ArrayList<>();
		// The adapter holds alComments itself, so sorting alComments in place reorders what it
		// shows. onCreateViewHolder also reads alComments directly.
		objAdapter = new CommentsAdapter(alComments);
		rvComments.setHasFixedSize (false);
		rvComments.setAdapter(objAdapter);
		LinearLayoutManager objLayoutManager = new LinearLayoutManager(cActivity, RecyclerView.VERTICAL, false);
		objLayoutManager.setStackFromEnd(true);
		// Reverse layout puts position 0 at the bottom. After the descending sort, the highest Id
		// sits there.
		objLayoutManager.setReverseLayout(true);
		objLayoutManager.scrollToPosition(0);
		rvComments.setLayoutManager(objLayoutManager);
		
		// Get the Last Updated Time
		long lLastUpdate = Common.getModifiedTime(cActivity, "comments-"+objChild.iStudent+".json");
		
		// If there's no Cache
		if(lLastUpdate <= 0)
			// Fetch the Data from Server
			new RemoteCommentsFetcher(false).execute(new Void[0]);
			
		// Else
		else
		{
			// Boolean
			boolean autoRefresh = false;
			
			// If 30 Minutes have passed
			if(System.currentTimeMillis() > lLastUpdate + (1000 * 60 * 30))
				// Set it to Automatically Refresh the List in the Background
				autoRefresh = true;
			
			// Load the Cached Comments, Automatic Refresh turned On/Off
			new CachedCommentsLoader(autoRefresh).execute(new Void[0]);
		}
		
		// The Inflated Layout
		return vRoot;
	}
	
	// When the Page is Closed
	@Override
	public void onPause()
	{
		// Default Behaviour
		super.onPause();
		
		// Remove the Snackbar
		if(objSnackbar != null)
			objSnackbar.dismiss();
	}
	
	// Comment Class
	public class Comment implements Comparable
	{
		// Declare Local Variables
		protected int iComment, iNature;
		protected String sTitle;
		protected String sDate;
		protected String sComment;
		
		// Constructor for Empty Comment
		public Comment()
		{
			super();
			
			// Save the Local Variables
			this.iComment = 0;
			this.sTitle = "";
			this.sDate = "";
			this.sComment = "";
			// Id 0 marks the placeholder shown when the list is empty, so real comments must have
			// nonzero Ids.
			this.iNature = 0;
		}
		
		public Comment(int iComment, String sTitle, String sDate, String sComment, int iNature)
		{
			// Default Behaviour
			super();
			
			// Save the Local Variables
			this.iComment = iComment;
			this.sTitle = sTitle;
			this.sDate = sDate;
			this.sComment = sComment;
			this.iNature = iNature;
		}
		
		public String getTitle()
		{
			return this.sTitle;
		}
		
		@Override
		public int compareTo(Object o)
		{
			// Sorts by Id, highest first; e.g. Ids 5, 9, 7 sort to 9, 7, 5. A non-Comment argument
			// throws ClassCastException.
			int compareId =((Comment) o).iComment;

			// Descending Order
			if(this.iComment > compareId)
				return -1;
			else if(this.iComment == compareId)
				return 0;
			else
				return 1;
		}
		
	}
	
	// List Adapter for the Comments
	public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder>
	{
		// Declare Variables
		public List<Comment> comments;
		
		// Constructor
		public CommentsAdapter(List<Comment> comments)
		{
			this.comments = comments;
		}
		
		@Override
		public int getItemCount()
		{
			return this.comments.size();
		}
		
		/**
		 * The placeholder (Id 0) binds nothing. A nature other than -2, -1, 1 or 2 keeps the
		 * colors the layout was inflated with.
		 */
		@Override
		public void onBindViewHolder(final ViewHolder viewHolder, int i)
		{
			// Get the Comment
			Comment comment = comments.get(i);
			
			// If Data Exists
			if(comment.iComment != 0)
			{
				viewHolder.tvTitle.setText(comment.sTitle);
				viewHolder.tvComments.setText(Html.fromHtml(comment.sComment));
				viewHolder.tvDate.setText(comment.sDate);
				
				// Get the Nature
				// Red
				if(comment.iNature == -1)
				{
					viewHolder.llBorder.setBackgroundColor(Color.parseColor("#ffdada"));
					viewHolder.llBackground.setBackgroundColor(Color.parseColor("#fff2f2"));
					viewHolder.llSeparator.setBackgroundColor(Color.parseColor("#ffdada"));
				}
				
				// Bold Red
				else if(comment.iNature == -2)
				{
					viewHolder.llBorder.setBackgroundColor(Color.parseColor("#f1c1c1"));
					viewHolder.llBackground.setBackgroundColor(Color.parseColor("#f5dede"));
					viewHolder.llSeparator.setBackgroundColor(Color.parseColor("#f1c1c1"));
				}
				
				// Green
				else if(comment.iNature == 1)
				{
					viewHolder.llBorder.setBackgroundColor(Color.parseColor("#d5eed5"));
					viewHolder.llBackground.setBackgroundColor(Color.parseColor("#f1fcf1"));
					viewHolder.llSeparator.setBackgroundColor(Color.parseColor("#d5eed5"));
				}
				
				// Bold Green
				else if(comment.iNature == 2)
				{
					viewHolder.llBorder.setBackgroundColor(Color.parseColor("#abd7ab"));
					viewHolder.llBackground.setBackgroundColor(Color.parseColor("#d9efd9"));
					viewHolder.llSeparator.setBackgroundColor(Color.parseColor("#abd7ab"));
				}
			}
		}
		
		@Override
		public long getItemId(int position)
		{
			// This is the adapter position, not the comment Id.
			return position;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Every position is its own view type, so onCreateViewHolder gets the position as its
			// type and a holder is never rebound to another position. The empty-layout choice and
			// nature colors stay with the position they were made for.
			return position;
		}
		
		/**
		 * Inflates the empty layout only while the list holds just the placeholder.
		 */
		@Override
		public CommentsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
		{
			// Get the Context
			Context context = viewGroup.getContext();
			
			// Define the Layout Inflater
			LayoutInflater inflater = LayoutInflater.from(context);
			
			// Prepare the View
			View commentView = inflater.inflate(R.layout.student_comments_item, viewGroup, false);
			
			// If the List is Empty
			if(alComments.size() == 1 && alComments.get(0).iComment == 0)
				// Display the Empty Layout
				commentView = inflater.inflate(R.layout.student_comments_empty, viewGroup, false);
			                       
			// Return the View Holder
			return new ViewHolder(commentView);
		}

		// Add Comment to the Top of the List, Manually
		public void add(Comment comment)
		{
			// Inserts at the top. applyComments sorts alComments after all inserts.
			this.comments.add(0, comment);
			notifyItemInserted(0);
		}
		
		// Add Comment at a Specific Index of the List, Manually
		public void add(int index, Comment comment)
		{
			this.comments.add(index, comment);
			notifyItemInserted(index);
		}
		
		// Remove Comment at a Specific Index of the List, Manually
		public void remove(int index)
		{
			this.comments.remove(index);
			notifyItemRemoved(index);
		}
		
		/**
		 * indexOf relies on equals, which Comment doesn't override, so only the same instance
		 * matches. A comment not in the list gives -1, and remove(-1) throws.
		 */
		public void remove(Comment comment)
		{
			// Get the Index
			int index = comments.indexOf(comment);
			
			// Remove it
			this.comments.remove(index);
			notifyItemRemoved(index);
		}
		
		// Check if Comment Already Exists
		public boolean exists(Comment objComment)
		{
			// For Each Comment in the List
			//noinspection ForLoopReplaceableByForEach
			for(int i=0; i<comments.size(); i++)
				// If it matches the ID
				if(comments.get(i).iComment == objComment.iComment)
					// Report Existance
					return true;
			
			// Report No Existance
			return false;
		}

		// Creates Item Views and Holds Them
		public class ViewHolder extends RecyclerView.ViewHolder
		{
			public TextView tvTitle;
			public TextView tvComments;
			public TextView tvDate;
			public LinearLayout llBorder;
			public LinearLayout llBackground;
			public LinearLayout llSeparator;
			
			public ViewHolder(View itemView)
			{
				super(itemView);
				
				// Initializing the Views
				this.tvTitle = itemView.findViewById(R.id.tvTitle);
				this.tvDate = itemView.findViewById(R.id.tvDate);
				this.tvComments = itemView.findViewById(R.id.tvComments);
				this.llBorder = itemView.findViewById(R.id.llBorder);
				this.llBackground = itemView.findViewById(R.id.llBackground);
				this.llSeparator = itemView.findViewById(R.id.llSeparator);
			}
		}
	}

	// Loads Data from Cache
	public class CachedCommentsLoader extends AsyncTask
	{
		// Declare Local Variables
		public boolean autoRefresh;
		
		// Constructor
		public CachedCommentsLoader(boolean autoRefresh)
		{
			// Runs on the calling thread. It resets the shared snackbar to dark blue because an
			// earlier error may have left it red.
			super();
			
			// Save the Local Variables
			this.autoRefresh = autoRefresh;

			// Update the Snackbar Settings
			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
			TextView tvSnackBar = objSnackbar.getView().findViewById(R.id.snackbar_text);
			tvSnackBar.setTextColor(Color.parseColor("#ffffff"));
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();

			// Show the Snackbar
			objSnackbar.show();
		}

		@Override
		public Object doInBackground(Object[] params)
		{
			// Works because callers execute with new Void[0]. Another array type would throw
			// ClassCastException here.
			return readCache((Void[])params); // Read the Cache
		}

		// Reads the JSON File from Cache
		public String readCache(Void... unused)
		{
			// Same per-student file name that RemoteCommentsFetcher writes.
			return Common.readFile(cActivity, "comments-"+objChild.iStudent+".json");
		}

		@Override
		public void onPostExecute(Object result)
		{
			applyComments((String)result); // Update the Table
		}

		/**
		 * Merges the cached JSON into the list, skipping Ids already present. The placeholder is
		 * removed before the first real comment goes in. Empty or null input leaves the list
		 * untouched apart from the placeholder check.
		 */
		public void applyComments(String result)
		{
			// Comments added before a parse failure stay in the list. After an error, the
			// placeholder check and auto refresh still run.
			try
			{
				// If the Result is Valid
				if(result != null && !result.equalsIgnoreCase(""))
				{
					// Fetch and Display the Comments
					JSONArray jawComments = new JSONArray(result);

					// For Each Comment that is Downloaded
					for (int i=0; i < jawComments.length(); ++i)
					{
						// Initialize
						Comment comment = new Comment(jawComments.getJSONObject(i).getInt("Id"),
								jawComments.getJSONObject(i).getString("Title"),
								jawComments.getJSONObject(i).getString("Date"),
								jawComments.getJSONObject(i).getString("Comment"),
								jawComments.getJSONObject(i).getInt("Nature")
						);

						// IF It Doesn't Exists
						if(!objAdapter.exists(comment))
						{
							// If Only One Empty Comments Exists
							if(objAdapter.getItemCount() == 1 && alComments.get(0).iComment == 0)
								// Remove It
								objAdapter.remove(0);

							// Add it
							objAdapter.add(comment);
						}
					}

					// Sort the Comments According to ID, Descending Order
					Collections.sort(alComments);

					// Scroll to the Last Position of the List
					rvComments.scrollToPosition(objAdapter.getItemCount() - 1);
				}

				// Remove the Snackbar
				objSnackbar.dismiss();
			}
			// If an ERROR occurred
			catch(Exception e)
			{
				// Set the New Text
				objSnackbar.setText("An ERROR occurred, please re-try");

				// Change the Color to Red
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));

				// Display the Snackbar
				objSnackbar.show();
			}

			// If the List is Empty
			if(objAdapter.getItemCount() == 0)
				// Initialize the Empty Comment
				objAdapter.add(new Comment());

			// If Auto Refresh is ON
			if(autoRefresh)
				// Call the Refresh
				new RemoteCommentsFetcher(true).execute(new Void[0]);
		}
	}

	// Fetches Comments from Remote Server
	public class RemoteCommentsFetcher extends AsyncTask
	{
		// Declare Local Variables
		public ProgressBox progress = null;
		/**
		 * True for the background refresh, which shows only the snackbar. False shows the progress
		 * box.
		 */
		public boolean silent;

		// Constructor
		public RemoteCommentsFetcher(boolean silent)
		{
			// The progress box is set up even when silent, but it is only shown and dismissed when
			// not silent.
			super();

			// Save the Local Variables
			this.silent = silent;

			// Setup the Progress Box
			progress = ProgressBox.setup(cActivity);

			// Update the Snackbar Settings
			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
			TextView tvSnackBar = objSnackbar.getView().findViewById(R.id.snackbar_text);
			tvSnackBar.setTextColor(Color.parseColor("#ffffff"));
		}

		@Override
		public void onPreExecute()
		{
			// A silent refresh must not block the list already shown from cache.
			super.onPreExecute();

			// If Silent
			if(silent)
				// Show the Snackbar
				objSnackbar.show();

			// If Not Silent
			else
				// Display the Progress Box
				progress.show();
		}

		@Override
		public Object doInBackground(Object[] params)
		{
			return fetchFromServer((Void[])params); // Fetch from the Server
		}

		// Fetches Data From the Server
		public String fetchFromServer(Void... unused)
		{
			// Prepare the Request Parameters
			ContentValues cvInput = new ContentValues();

			// Define the Login Info
			cvInput.put("AccountId", App.sAccountId);
			// The request sends the account and this child's student number.
			cvInput.put("Student", objChild.iStudent);

			// Returns the Downloaded Data
			return API.POST("comments.php", cvInput);
		}

		@Override
		public void onPostExecute(Object result)
		{
			handleResponse((String)result); // Update the List
		}

		/**
		 * On "OK" (any case), writes the Comments array to the cache and reloads from it. The
		 * reload uses CachedCommentsLoader(false), so it cannot start another fetch. The progress
		 * box is dismissed after every outcome.
		 */
		public void handleResponse(String result)
		{
			// Any parse failure, including a missing Status or Comments key, lands in the catch
			// and shows the red error.
			try
			{
				// Convert the Raw Data to a JSON Object
				JSONObject jsoResponse = new JSONObject(result);

				// If everything Went Alright
				if(jsoResponse.getString("Status").equalsIgnoreCase("OK"))
				{
					// Write the File
					boolean bWritten = Common.writeFile(cActivity, "comments-" + objChild.iStudent + ".json", jsoResponse.getJSONArray("Comments").toString());

					// If it was Written Successfully
					if(bWritten)
						// Proceed to Update the List with the New File
						new CachedCommentsLoader(false).execute(new Void[0]);
				}

				// If things were Not Okay
				else
				{
					// Display the ERROR
					objSnackbar.setText("An ERROR occurred, please re-try");
					objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					// Long rather than indefinite, so the error hides itself.
					objSnackbar.setDuration(Snackbar.LENGTH_LONG);
					objSnackbar.show();
				}
			}
			catch(Exception e)
			{
				// Set the New Text
				objSnackbar.setText("An ERROR occurred, please re-try");

				// Change the Color to Red
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));

				// Display the Snackbar
				objSnackbar.show();
			}

			// If not silent, and Progress Box is Showing
			if(!silent && progress.isShowing())
				// This hides the Progress Box
				progress.dismiss();
		}
	}
}
