package unnamed;

/**
 * A class that implements a matrix, which knows how 
 * to invert itself.  The algorithm used here is the
 * Gauss-Jordan algorithm.
 */
public class Matrix
{
    public int rows;
    public int cols;
    public double[][] data;
    
    /**
     * Builds an mxn matrix, where m corresponds to the number of 
     * rows in the matrix and n corresponds to the number of columns
     * in the matrix.
     */
    public Matrix(int m, int n)
    {
        rows = m;
        cols = n;
        
        data = new double[rows][cols];
        
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                data[i][j] = 0.0;
    }
    
    /**
     * Assumes a square matrix: n comes from the row count, and the right half of the work array
     * becomes the inverse. Row and column 0 of the work array stay unused. For [[2,0],[0,4]] the
     * result is [[0.5,0],[0,0.25]].
     */
    public Matrix invert()
    {
        // Build a new matrix and fill half with 
        // the identity matrix.  It is indexed from 1
        // and has dimensions of [n+1][2n+2].
        
        int n = data.length; 
        // Columns 1..n hold the input and n+1..2n the identity; msize = 2n is the last column
        // touched, so column 2n+1 is never read.
        double[][] matrix = new double[n+1][2*n+2];
        
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                matrix[i+1][j+1] = data[i][j];
                    
        int msize = 2 * n;
                    
        for (int i = 1; i <= n; i++)
        {
            for (int j = 1; j <= n; j++)
                matrix[i][j+n] = 0.0;
                
            matrix[i][i+n] = 1.0;
        }
        
        // Eliminate column by column, if possible.
        
        for (int i = 1; i <= n; i++) 
        {
            if (matrix[i][i] == 0)              //if zero, swap in a lower row
            {
                for (int r = i + 1; r <= n; r++)
                {
                    if (matrix[r][i] != 0)
                    {
                        // Swapping row references is enough because the work array is local; the
                        // input data is never modified.
                        double[] tmp = matrix[i];
                        matrix[i] = matrix[r];
                        matrix[r] = tmp;
                        break;
                    }
                }
            }
            
            double pivot = matrix[i][i];        //find pivot value        
            
            if (pivot == 0)     //if pivot value is zero, no inverse,
                break;          // so stop here
                
            
            // Divide row with pivot to make the diagonal all ones
        
            for (int col = 1; col <= msize; col++) 
                matrix[i][col] = matrix[i][col] / pivot;
           
           
            // Every other row is reduced, above as well as below the pivot, so the left half ends
            // as the identity once all columns are done.
            for (int row = 1; row <= n; row++)   // For each row,
            {
            
                if (row - i != 0)               //except on pivot row, subtract
                {
                    double p = matrix[row][i];  //multiple to make zeros in a column
                        
                    for (int col = 1; col <= msize; col++)
                        matrix[row][col] = matrix[row][col] - p * matrix[i][col];
                }
            }
        }
        

        // The result has the input's dimensions and is read from the right half, columns n+1..2n.
        Matrix result = new Matrix(rows,cols);
        
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                result.data[i][j] = matrix[i+1][j+1+n];
                
        return result;
    }

    public void set(int i, int j, double value)
    {
        data[i][j] = value;
    }

    public double get(int i, int j)
    {
        return data[i][j];
    }

    /**
     * Requires this.cols to equal other.rows. The result starts at zero from the constructor, so
     * += accumulates each dot product; a 2x3 times a 3x4 gives a 2x4.
     */
    public Matrix multiply(Matrix other)
    {
        Matrix result = new Matrix(this.rows, other.cols);
        
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < other.cols; j++)
            {
                for (int k = 0; k < this.cols; k++)
                    result.data[i][j] += data[i][k] * other.data[k][j];
            }
        }
        
        return result;
    }
    
    public Matrix transpose()
    {
        Matrix trans = new Matrix(this.cols, this.rows);
        
        for (int i = 0; i < this.rows; i++)
            for (int j = 0; j < this.cols; j++)
                trans.data[j][i] = this.data[i][j];
                
        return trans;
    }
}
